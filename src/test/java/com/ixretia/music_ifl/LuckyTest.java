package com.ixretia.music_ifl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: I'm feeling lucky, through Main's button, against the server stand-in. */
@RunWith(AppRunner.class)
public class LuckyTest {

	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		controller = Device.launch();
		main = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		Device.prepare();
	}

	private Dialog search(String title, String artist) {
		((TextView) main.findViewById(R.id.etMusicTitle)).setText(title);
		((TextView) main.findViewById(R.id.etArtist)).setText(artist);
		main.findViewById(R.id.btnIfl).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void luckyShowsAlbumImageAndSongInfo() {
		Dialog searching = search("月亮代表我的心", "邓丽君");
		assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != searching, 20000));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertFalse(searching.isShowing());
		assertEquals("月亮代表我的心\n邓丽君\n淡淡幽情", ((TextView) info.findViewById(R.id.musicInfo)).getText().toString());
		Drawable image = ((ImageView) info.findViewById(R.id.albumImage)).getDrawable();
		assertEquals(150, image.getIntrinsicWidth());
		assertTrue(new File("/sdcard/.music_ifl/1201.jpg").isFile());
	}

	@Test
	public void noSongOrNoServerGivesItsToast() {
		Dialog searching = search("", "");
		assertTrue(Device.waitFor(() -> !searching.isShowing(), 20000));
		assertEquals(main.getString(R.string.err_not_found), ShadowToast.getTextOfLatestToast());
		Device.stopServer();
		search("甜蜜蜜", "邓丽君");
		assertTrue(Device.waitFor(() -> !searching.isShowing(), 20000));
		assertEquals(main.getString(R.string.err_conn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWhileSearchingCancelsTheSearch() {
		Dialog searching = search("Hotel California", "Eagles");
		searching.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(searching.isShowing());
		Device.waitFor(() -> false, 3000);
		assertSame(searching, ShadowDialog.getLatestDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
