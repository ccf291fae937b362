/*
 * Static helpers the tests share. prepare sets up storage, the media provider and one MusicServer.
 * launch builds Main and runs the services it started. waitFor drives the main looper while worker
 * threads run. rows and tap read and drive lists as a user would see them.
 */
package com.ixretia.music_ifl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part, as Android would play it under Robolectric: storage mounted at a writable
 * /sdcard, the media provider that the media scanner talks to, the server stand-in running, and
 * the services that the app asked for started.
 */
public final class Device {

	/** The files that the media scanner was asked to scan. */
	public static final List<String> scanned = new ArrayList<String>();

	/**
	 * prepare builds a MusicServer only while this is null, so one server keeps serving until
	 * stopServer clears it.
	 */
	private static MusicServer server;

	public static void prepare() throws IOException {
		File sdcard = new File("/sdcard");
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Points external storage at /sdcard, so app paths such as /sdcard/Music and
		// /sdcard/.music_ifl are real files the tests can check.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// Registered under the "media" authority, so calls to that authority reach MediaProvider
		// below.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		if (server == null) {
			// Serves on port 80 from the catalog file; RulesTest opens its own socket on 80 only
			// after stopServer.
			server = new MusicServer(new File("stubs/catalog.txt"), 80);
		}
	}

	/** Stops the server stand-in; prepare starts a new session, whose sosokey is new. */
	public static void stopServer() {
		server.stop();
		server = null;
	}

	/** The cookie of the server's current session. */
	public static String cookie() {
		// fromtag is fixed at 11 while sosokey comes from the running server, so a cookie taken
		// before stopServer stops working afterwards.
		return "qqmusic_sosokey=" + server.getSosokey() + "; qqmusic_fromtag=11";
	}

	/** Creates App and Main from the manifest's launcher intent, then starts what Main asked for. */
	public static ActivityController<Main> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume, so the services Main asks for are already queued
		// when startServices runs.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
		startServices();
		return main;
	}

	public static void startServices() {
		Intent intent;
		// Drains every queued start request and builds each one as a DownloadService, whatever
		// component the Intent names.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper until done holds, for at most millis of real time. */
	public static boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Advances the looper clock 50 ms and runs what is due, then sleeps 50 ms of real time
			// so worker threads can post. The check runs before the deadline test, so a condition
			// already true returns true even with millis 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Taps a row of a list, counting from 0. */
	public static void tap(ListView list, int row) {
		// Builds a fresh view for the row instead of using an attached child, so it also works for
		// rows that are not laid out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The rows a list shows: the texts of each row, and a progress bar's state. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			// Visible rows are read from the attached child, so the progress shown there counts;
			// other rows fall back to a new view from the adapter.
			View shown = list.getChildAt(i - list.getFirstVisiblePosition());
			texts(shown != null ? shown : adapter.getView(i, null, list), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder row) {
		if (view instanceof TextView) {
			// Texts are joined by two spaces, which expected rows such as "1  月亮代表我的心  邓丽君" rely
			// on; rows trims the trailing pair.
			row.append(((TextView) view).getText()).append("  ");
		} else if (view instanceof ProgressBar && view.getVisibility() == View.VISIBLE) {
			ProgressBar bar = (ProgressBar) view;
			// An indeterminate bar reads "[...]" and a determinate one reads, for example,
			// "[42%]"; hidden bars add nothing.
			row.append(bar.isIndeterminate() ? "[...]" : "[" + bar.getProgress() + "%]").append("  ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}

	/**
	 * call records arg as a scanned path and answers with a media uri numbered by the count of
	 * scans so far, starting at 1.
	 */
	public static class MediaProvider extends ContentProvider {

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/" + scanned.size()));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
