/*
 * Drives the app by hand from a terminal. main runs the single JUnit test under AppRunner and
 * exits by its result. run launches Main through Device and reads commands line by line from
 * standard input. It turns each command into a click, a text entry, a lifecycle step or a dialog
 * key on the current activity, then prints the screen with show. A RuntimeException from one
 * command prints as "cannot" and the loop goes on. The fields carry state between commands, so
 * each toast and scanned file prints once and the Settings screen replaces Main while it is open.
 */
package com.ixretia.music_ifl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test): runs the app as Android would, under Robolectric, prints what the
 * screen shows, then takes a person's taps from standard input, one a line, printing the screen
 * after each: tracks, ranks, downloads, tap N, hold N, title TEXT, artist TEXT, lucky (waits for
 * the answer), lucky! (does not), back, yes, wait SECONDS, pause, resume, rotate, settings, check.
 */
@RunWith(AppRunner.class)
public class Start {

	/**
	 * Owns the launched Main; pause, resume and rotate act on it, and main() reads the current
	 * activity from it, which after recreate is a new instance.
	 */
	private ActivityController<Main> controller;
	/**
	 * Set by the settings command; while it is not finishing, show prints the settings screen
	 * instead of Main, and back goes to it.
	 */
	private Settings settings;
	/**
	 * How many toasts show has already counted, so a toast is printed only once.
	 */
	private int toasts;
	/**
	 * Index of the next Device.scanned entry to print; show advances it past each entry it prints.
	 */
	private int scans;

	/**
	 * Exits with 0 only when run passed, so a script can tell a failed session by the exit code.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device.prepare();
		controller = Device.launch();
		// Waits until the list-info text is no longer visible, with 20000 as the limit, so the
		// first screen is printed after that text has gone.
		Device.waitFor(() -> main().findViewById(R.id.tvListInfo).getVisibility() != View.VISIBLE, 20000);
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String command = line.trim();
			if (command.isEmpty()) {
				continue;
			}
			// Everything after the first space, inner spaces kept: "title A B" gives "A B", and a
			// lone word gives an empty arg.
			String arg = command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "";
			System.out.println("> " + command);
			try {
			// The try covers only the action, so a failed command still reaches the screen print
			// below.
			switch (command.split(" ")[0]) {
			case "tracks": main().findViewById(R.id.btnTracks).performClick(); break;
			case "ranks": main().findViewById(R.id.btnRanks).performClick(); break;
			case "downloads": main().findViewById(R.id.btnDownloads).performClick(); break;
			case "title": ((TextView) main().findViewById(R.id.etMusicTitle)).setText(arg); break;
			case "artist": ((TextView) main().findViewById(R.id.etArtist)).setText(arg); break;
			case "tap": {
				// The user counts rows from 1 and the list from 0, so "tap 3" taps position 2; the
				// wait afterwards is the same as at launch.
				Device.tap(visibleList(), Integer.parseInt(arg) - 1);
				Device.waitFor(() -> main().findViewById(R.id.tvListInfo).getVisibility() != View.VISIBLE, 20000);
				break;
			}
			case "hold": {
				ListView list = visibleList();
				int row = Integer.parseInt(arg) - 1;
				// Calls the long-click listener directly, with the row as both position and id;
				// getChildAt gives null for a row that is not laid out.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
				break;
			}
			case "lucky":
			case "lucky!": {
				main().findViewById(R.id.btnIfl).performClick();
				// Read right after the click, as the dialog the click is expected to open; "lucky"
				// waits up to 60000 for it to close, while "lucky!" returns at once so it can be
				// seen open.
				Dialog searching = ShadowDialog.getLatestDialog();
				if (command.equals("lucky")) {
					Device.waitFor(() -> !searching.isShowing(), 60000);
				}
				break;
			}
			case "back":
				// An open Settings takes the back key first; otherwise the key goes to the latest
				// dialog, and with no dialog the null fails and prints as cannot.
				if (settings != null && !settings.isFinishing()) {
					settings.onBackPressed();
				} else {
					ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
				break;
			// Clicks the positive button of the latest dialog; a dialog that is not an AlertDialog
			// throws ClassCastException, caught below.
			case "yes":
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			// The condition is never true, so the wait runs to its limit: "wait 1.5" gives 1500.
			case "wait": Device.waitFor(() -> false, (long) (Double.parseDouble(arg) * 1000)); break;
			case "pause": controller.pause(); break;
			case "resume": controller.resume(); break;
			case "rotate": controller.recreate(); Device.startServices(); break;
			case "settings":
				// Menu.FIRST is taken as the settings item; Settings is then built from the intent
				// Main started and set up by hand.
				shadowOf(main()).clickMenuItem(Menu.FIRST);
				settings = Robolectric.buildActivity(Settings.class, shadowOf(main()).getNextStartedActivity()).setup().get();
				break;
			case "check": {
				// Taps the first row of the settings list; before settings has been used, settings
				// is null and this prints as cannot.
				Device.tap(settings.getListView(), 0);
				break;
			}
			default: System.out.println("unknown command");
			}
			} catch (RuntimeException e) {
				System.out.println("cannot: " + e);
			}
			Device.waitFor(() -> true, 0);
			show();
		}
	}

	private Main main() {
		return controller.get();
	}

	/**
	 * Checks the three lists in a fixed order and returns the first visible one, or null when none
	 * is visible, so hold then throws.
	 */
	private ListView visibleList() {
		for (int id : new int[] {R.id.lvTopTracks, R.id.lvRanks, R.id.lvDownloads}) {
			if (main().findViewById(id).getVisibility() == View.VISIBLE) {
				return (ListView) main().findViewById(id);
			}
		}
		return null;
	}

	private void show() {
		// While Settings is open, only its MP3_ONLY checkbox is printed, with its title, state and
		// summary.
		if (settings != null && !settings.isFinishing()) {
			CheckBoxPreference mp3Only = (CheckBoxPreference) settings.findPreference("MP3_ONLY");
			System.out.println("[Settings]  " + mp3Only.getTitle() + ": " + (mp3Only.isChecked() ? "[x]" : "[ ]")
					+ "  (" + mp3Only.getSummary() + ")");
			return;
		}
		Main main = main();
		ListView list = visibleList();
		// Maps the list's id to a tab name; "-" means no list is visible.
		String tab = list == null ? "-" : list.getId() == R.id.lvTopTracks ? "Tracks"
				: list.getId() == R.id.lvRanks ? "Ranks" : "Downloads";
		System.out.println("[" + main.getString(R.string.app_name) + "]  tab: " + tab + "  title: \""
				+ ((TextView) main.findViewById(R.id.etMusicTitle)).getText() + "\"  artist: \""
				+ ((TextView) main.findViewById(R.id.etArtist)).getText() + "\"");
		for (int id : new int[] {R.id.tvListInfo, R.id.tvDownloadTip}) {
			if (main.findViewById(id).getVisibility() == View.VISIBLE) {
				System.out.println("  " + ((TextView) main.findViewById(id)).getText());
			}
		}
		if (list != null) {
			for (String row : Device.rows(list)) {
				System.out.println("  | " + row);
			}
		}
		// Only the latest dialog is printed, and only while showing; a musicInfo view in it adds
		// the album image size, or none, and its text indented four spaces per line.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf(dialog).getTitle());
			View info = dialog.findViewById(R.id.musicInfo);
			if (info != null) {
				Drawable image = ((ImageView) dialog.findViewById(R.id.albumImage)).getDrawable();
				System.out.println("    album image: " + (image == null ? "none" : image.getIntrinsicWidth() + "x"
						+ image.getIntrinsicHeight()) + "\n    " + ((TextView) info).getText().toString().replace("\n", "\n    "));
			}
		}
		// Prints only when the count grew, and then only the latest text, so if the count goes
		// from 1 to 3 between prints one line shows with #3.
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast() + " #" + toasts);
		}
		// Continues where the last print stopped, so each scanned entry prints once.
		for (; scans < Device.scanned.size(); scans++) {
			System.out.println("  media scanner told of: " + Device.scanned.get(scans));
		}
	}
}
