/*
 * Drives Main's lucky search and download from end to end. Each test types a title and artist,
 * taps btnIfl, then waits on dialogs, toasts, notifications and the downloads list, and checks
 * files under /sdcard. All waits are bounded by real time through Device.waitFor.
 */
package com.ixretia.music_ifl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretia.music_ifl.utils.CommonUtils;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4, 5 and 6: I'm feeling lucky through Main's button, "Yes, download" in its info dialog,
 * the download service and cancelling, against the server stand-in.
 */
@RunWith(AppRunner.class)
public class LuckyDownloadTest {

	private ActivityController<Main> controller;
	private Main main;
	private ListView downloads;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		controller = Device.launch();
		main = controller.get();
		downloads = main.findViewById(R.id.lvDownloads);
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		// Calling prepare again starts a new server only when the test stopped it, so the next
		// test has one running.
		Device.prepare();
	}

	/** Searches with the fields, returning the searching dialog. */
	private Dialog search(String title, String artist) {
		((TextView) main.findViewById(R.id.etMusicTitle)).setText(title);
		((TextView) main.findViewById(R.id.etArtist)).setText(artist);
		main.findViewById(R.id.btnIfl).performClick();
		// Right after the click, the latest dialog is the searching dialog; find and the cancel
		// tests compare against it.
		return ShadowDialog.getLatestDialog();
	}

	/** Searches the song and waits for its info dialog. */
	private AlertDialog find(String title, String artist) {
		Dialog searching = search(title, artist);
		// Any new dialog counts, so the cast below assumes the next dialog shown is the info
		// AlertDialog.
		assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != searching, 20000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void luckyShowsAlbumImageAndSongInfo() {
		Dialog info = find("月亮代表我的心", "邓丽君");
		assertTrue(info.isShowing());
		// The message is title, artist and album joined by newlines, as InfoTask builds
		// MUSIC_INFO_MSG.
		assertEquals("月亮代表我的心\n邓丽君\n淡淡幽情", ((TextView) info.findViewById(R.id.musicInfo)).getText().toString());
		Drawable image = ((ImageView) info.findViewById(R.id.albumImage)).getDrawable();
		assertEquals(150, image.getIntrinsicWidth());
		// The image is cached under the album id as its name.
		assertTrue(new File("/sdcard/.music_ifl/1201.jpg").isFile());
	}

	@Test
	public void noSongOrNoServerGivesItsToast() {
		// Empty fields find no result, so the default err_not_found is broadcast.
		Dialog searching = search("", "");
		assertTrue(Device.waitFor(() -> !searching.isShowing(), 20000));
		assertEquals(main.getString(R.string.err_not_found), ShadowToast.getTextOfLatestToast());
		// With the server stopped the search request fails, which InfoTask reports as err_conn.
		Device.stopServer();
		search("甜蜜蜜", "邓丽君");
		assertTrue(Device.waitFor(() -> !searching.isShowing(), 20000));
		assertEquals(main.getString(R.string.err_conn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWhileSearchingCancelsTheSearch() {
		Dialog searching = search("Hotel California", "Eagles");
		// Back closes the searching dialog and should cancel the search. The 3-second wait then
		// gives any late result time to show, and neither a new dialog nor a toast may appear.
		searching.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(searching.isShowing());
		Device.waitFor(() -> false, 3000);
		assertSame(searching, ShadowDialog.getLatestDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void resultsBroadcastByAnotherAppAreIgnored() throws Exception {
		AlertDialog info = find("光辉岁月", "Beyond");
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "org.other";
		shadowOf(main.getPackageManager()).installPackage(otherApp);
		Context other = main.createPackageContext("org.other", 0);
		// Both broadcasts come from another installed package's context, and Main must ignore
		// them: the info dialog stays the latest and no toast shows.
		other.sendBroadcast(new Intent(CommonUtils.INFO_TASK_RESULT).putExtra(CommonUtils.INFO_TASK_RESULT_BOOLEAN, true)
				.putExtra(CommonUtils.MUSIC_DOWNLOAD_LINK, "http://stream.music.soso.com/song/4.wma"));
		other.sendBroadcast(new Intent(DownloadTask.DOWNLOAD_TASK_BROADCAST).putExtra(DownloadTask.DOWNLOAD_TASK_FINISHED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(info, ShadowDialog.getLatestDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	private boolean toasted(int text) {
		// Compares only with the latest toast, so an earlier matching toast does not count.
		return main.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadLandsWithAlbumArtAndNotifications() {
		// The path is Music/artist/album/title with the link's extension; the album comes from the
		// song's tags.
		File song = new File("/sdcard/Music/Beyond/命运派对/光辉岁月.wma");
		find("光辉岁月", "Beyond").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> Device.rows(downloads).size() == 1, 2000));
		// Before any progress the row shows the title, the path and an indeterminate bar.
		assertEquals("光辉岁月  " + song.getPath() + "  [...]", Device.rows(downloads).get(0));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(Device.waitFor(() -> notifications.size() == 1, 5000));
		assertEquals(main.getString(R.string.notif_down_start), notifications.getNotification(0).tickerText);
		assertTrue(Device.waitFor(() -> toasted(R.string.download_finished), 20000));
		assertEquals(Collections.emptyList(), Device.rows(downloads));
		assertEquals(350000, song.length());
		// Album art is written next to the song as AlbumArt.jpg.
		assertTrue(new File(song.getParent(), "AlbumArt.jpg").length() > 0);
		assertTrue(Device.waitFor(() -> Device.scanned.contains(song.getPath()), 5000));
		// The end ticker must appear at index 0, where the start ticker was checked.
		assertTrue(Device.waitFor(() -> main.getString(R.string.notif_down_end).equals(
				notifications.getNotification(0).tickerText), 5000));
	}

	@Test
	public void refusedDownloadToastsAndLeavesNoFile() throws Exception {
		AlertDialog info = find("甜蜜蜜", "邓丽君");
		// Restarting gives a new session with a new sosokey, so the cookie held by the info dialog
		// no longer works.
		Device.stopServer();
		Device.prepare();
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> toasted(R.string.err_download), 20000));
		assertEquals(Collections.emptyList(), Device.rows(downloads));
		assertFalse(new File("/sdcard/Music/邓丽君/甜蜜蜜/甜蜜蜜.wma").exists());
	}

	@Test
	public void longPressCancelsARunningDownloadThatCameBackOnResume() {
		File song = new File("/sdcard/Music/Eagles/Hotel California/Hotel California.wma");
		find("Hotel California", "Eagles").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A percentage in the first row shows the download has started writing.
		assertTrue(Device.waitFor(() -> Device.rows(downloads).get(0).matches(".*\\[\\d+%\\]"), 20000));
		assertTrue(song.length() > 0);
		// Pausing clears the list, and resuming must bring the still-running download back as one
		// row.
		controller.pause();
		assertEquals(Collections.emptyList(), Device.rows(downloads));
		controller.resume();
		assertEquals(1, Device.rows(downloads).size());
		// Runs the looper for 200 ms so the resumed row is laid out as child 0 before the long
		// press.
		Device.waitFor(() -> false, 200);
		// The long press removes the row at once; then the download_canceled toast must show and
		// the partial file must be gone.
		downloads.getOnItemLongClickListener().onItemLongClick(downloads, downloads.getChildAt(0), 0, 0);
		assertEquals(Collections.emptyList(), Device.rows(downloads));
		assertTrue(Device.waitFor(() -> toasted(R.string.download_canceled), 20000));
		assertFalse(song.exists());
	}

}
