/*
 * Checks Main's screens through Robolectric. launch waits until the track list's info text is
 * gone, which means the first chart has loaded. The tests then read rows, tap lists and press
 * buttons. btnTracks, btnRanks and btnDownloads each show their own list and hide the others. The
 * dialog test builds Main itself after changing the storage or network state.
 */
package com.ixretia.music_ifl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretia.music_ifl.utils.CommonUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1, 2, 3, 7 and 8: the start, the charts, picking a track, settings, tabs and state. */
@RunWith(AppRunner.class)
public class MainTest {

	private ActivityController<Main> controller;
	private Main main;
	private ListView tracks;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
	}

	@After
	public void tearDown() {
		// Every test must set controller, because tearDown destroys it without a check.
		controller.pause().stop().destroy();
	}

	private void launch() {
		controller = Device.launch();
		main = controller.get();
		tracks = main.findViewById(R.id.lvTopTracks);
		// tvListInfo going GONE marks the tracks as loaded; 20 s of real time covers the server
		// round trip.
		assertTrue(Device.waitFor(() -> main.findViewById(R.id.tvListInfo).getVisibility() == View.GONE, 20000));
	}

	@Test
	public void startShowsFirstChartAndTabsSwitchLists() {
		launch();
		assertEquals(Arrays.asList("1  月亮代表我的心  邓丽君", "2  甜蜜蜜  邓丽君", "3  光辉岁月  Beyond"),
				Device.rows(tracks));
		// Main creates the hidden cache folder at start.
		assertTrue(new File("/sdcard/.music_ifl").isDirectory());
		main.findViewById(R.id.btnRanks).performClick();
		assertEquals(View.GONE, tracks.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lvRanks).getVisibility());
		main.findViewById(R.id.btnDownloads).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.lvRanks).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvDownloadTip).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lvDownloads).getVisibility());
		main.findViewById(R.id.btnTracks).performClick();
		assertEquals(View.VISIBLE, tracks.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lvDownloads).getVisibility());
	}

	@Test
	public void missingCardOrConnectionShowsItsDialogWhoseOkClosesMain() {
		// Removed storage gives no_sdcard. no_conn is checked only after storage is mounted again,
		// so the storage check passes first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertDialogClosesMain(R.string.no_sdcard);
		// Destroyed here because assertDialogClosesMain replaces controller, and tearDown destroys
		// only the last one.
		controller.pause().stop().destroy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertDialogClosesMain(R.string.no_conn);
	}

	private void assertDialogClosesMain(int title) {
		// Built without the launcher intent or startServices, since only the dialog is checked.
		controller = Robolectric.buildActivity(Main.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> controller.get().isFinishing(), 2000));
	}

	@Test
	public void chartTapShowsItsTracksAndAMissingChartNone() {
		launch();
		main.findViewById(R.id.btnRanks).performClick();
		ListView ranks = main.findViewById(R.id.lvRanks);
		// There are 12 charts, and the last one, index 11, is 欧美金曲.
		assertEquals(12, ranks.getAdapter().getCount());
		assertEquals("欧美金曲", Device.rows(ranks).get(11));
		Device.tap(ranks, 11);
		assertTrue(Device.waitFor(() -> Device.rows(tracks).equals(Arrays.asList(
				"1  Yesterday Once More  Carpenters", "2  Hotel California  Eagles")), 20000));
		assertEquals(View.VISIBLE, tracks.getVisibility());
		main.findViewById(R.id.btnRanks).performClick();
		Device.tap(ranks, 2);
		// Chart 2 has no track list, so the list must empty and not keep the previous tracks.
		assertTrue(Device.waitFor(() -> Device.rows(tracks).equals(Collections.emptyList()), 20000));
	}

	@Test
	public void trackTapFillsTitleAndArtist() {
		launch();
		// Row 1 is the second track, so its title and artist must fill the search fields.
		Device.tap(tracks, 1);
		assertEquals("甜蜜蜜", ((TextView) main.findViewById(R.id.etMusicTitle)).getText().toString());
		assertEquals("邓丽君", ((TextView) main.findViewById(R.id.etArtist)).getText().toString());
	}

	@Test
	public void rotationKeepsLoadedTracksAndOpenTab() {
		launch();
		main.findViewById(R.id.btnRanks).performClick();
		Device.tap((ListView) main.findViewById(R.id.lvRanks), 11);
		assertTrue(Device.waitFor(() -> tracks.getAdapter().getCount() == 2, 20000));
		main.findViewById(R.id.btnRanks).performClick();
		// recreate rebuilds Main, so main is fetched again and the new Main's service requests are
		// started by hand. The ranks tab and the loaded tracks must be back at once, with no wait.
		controller.recreate();
		Device.startServices();
		main = controller.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.lvRanks).getVisibility());
		assertEquals(Arrays.asList("1  Yesterday Once More  Carpenters", "2  Hotel California  Eagles"),
				Device.rows((ListView) main.findViewById(R.id.lvTopTracks)));
	}

	@Test
	public void settingsMp3OnlyPassesOverWmaLinks() {
		launch();
		// Menu.FIRST opens settings; the started Intent is then built into a Settings activity by
		// hand.
		shadowOf(main).clickMenuItem(Menu.FIRST);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// Tapping the first preference turns MP3_ONLY on in the SETTINGS file.
		Device.tap(settings.getListView(), 0);
		assertTrue(main.getSharedPreferences("SETTINGS", 0).getBoolean("MP3_ONLY", false));
		String song = "http://stream.music.soso.com/song/4";
		// With MP3_ONLY on, the wma candidate is passed over and the mp3 after it is returned.
		assertEquals(song + ".mp3", CommonUtils.getDownloadUrl(main, song + ".wma;" + song + ".mp3", Device.cookie()));
	}
}
