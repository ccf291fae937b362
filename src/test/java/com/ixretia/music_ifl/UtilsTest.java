/*
 * Checks MusicUtils.playFile, a MimeTypes lookup and CommonUtils.popupBrowser against
 * Robolectric's record of started activities and toasts. Each test uses a bare Activity as the
 * context.
 */
package com.ixretia.music_ifl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixretia.music_ifl.utils.CommonUtils;
import com.ixretia.music_ifl.utils.MimeTypes;
import com.ixretia.music_ifl.utils.MusicUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: playing a file, opening a page. */
@RunWith(AppRunner.class)
public class UtilsTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own activity, and an
	 * intent one test starts is not read by the other.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void playFileOpensTheViewerForItsTypeOrToasts() throws Exception {
		// A real temp file, so the existence check passes; its .mp3 suffix matches the audio/mpeg
		// type asserted below.
		File song = File.createTempFile("song", ".mp3");
		assertTrue(MusicUtils.playFile(activity, song.getPath()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(song), intent.getData());
		assertEquals("audio/mpeg", intent.getType());
		// With activity checks on, nothing resolves the view intent; playFile still returns true
		// but shows the not-available toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(MusicUtils.playFile(activity, song.getPath()));
		assertEquals(activity.getString(R.string.application_not_available), ShadowToast.getTextOfLatestToast());
		// A path that does not exist gives false and the does-not-exist toast.
		assertFalse(MusicUtils.playFile(activity, song.getPath() + ".gone"));
		assertEquals(activity.getString(R.string.error_file_does_not_exists), ShadowToast.getTextOfLatestToast());
		MimeTypes types = new MimeTypes();
		// Added upper-case with a leading dot, yet found for "song.ifl", so the lookup ignores
		// case and the dot.
		types.put("audio/x-ifl", ".IFL");
		assertEquals("audio/x-ifl", types.getMimeType("song.ifl"));
	}

	@Test
	public void popupBrowserViewsTheUrl() {
		CommonUtils.popupBrowser(activity, "http://music.soso.com/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://music.soso.com/"), intent.getData());
	}
}
