/*
 * Tests the search and download helpers directly against the Device server, without Main: link
 * picking, tag lookup, album image caching, file naming and a cut-short download. Two tests answer
 * from a raw socket that sends fewer bytes than it announces.
 */
package com.ixretia.music_ifl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.ixretia.music_ifl.track_info.TrackInfoHandler_zh;
import com.ixretia.music_ifl.utils.CommonUtils;
import com.ixretia.music_ifl.utils.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules that the search and download jobs rest on. */
@RunWith(AppRunner.class)
public class RulesTest {

	private static final String SONGS = "http://stream.music.soso.com/";
	private Context context;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void downloadUrlIsTheFirstLinkThatAnswersWithABigEnoughFile() {
		// Candidates are split by ";" and "|": a dead link, a small one, then song 4 as wma and as
		// mp3; the wma is the first to pass.
		String candidates = SONGS + "dead/4.mp3;" + SONGS + "small/4.mp3|" + SONGS + "song/4.wma;" + SONGS + "song/4.mp3";
		assertEquals(SONGS + "song/4.wma", CommonUtils.getDownloadUrl(context, candidates, Device.cookie()));
		// A stale sosokey makes every candidate fail, so the result is empty.
		assertEquals("", CommonUtils.getDownloadUrl(context, candidates, "qqmusic_sosokey=stale; qqmusic_fromtag=11"));
		// An ogg link is refused even with a good cookie.
		assertEquals("", CommonUtils.getDownloadUrl(context, SONGS + "song/4.ogg", Device.cookie()));
	}

	@Test
	public void trackInfoTakesLyricTagsAndFallsBack() {
		Track found = TrackInfoHandler_zh.getTrackInfo(context, new Track("", "yesterday", "carpenters", "", "0"));
		// Title, artist and album come from the lookup, and the image is "" for album id "0".
		assertEquals("Yesterday Once More|Carpenters|Now and Then|",
				found.getTitle() + "|" + found.getArtist() + "|" + found.getAlbum() + "|" + found.getImage());
		Track noAlbum = TrackInfoHandler_zh.getTrackInfo(context, new Track("", "茉莉花", "宋祖英", "", "0"));
		assertEquals(context.getString(R.string.unknown_album), noAlbum.getAlbum());
		Track none = TrackInfoHandler_zh.getTrackInfo(context, new Track("", "no such song", "", "", "0"));
		// A song that is not found keeps its given title and gets an empty artist and album.
		assertEquals("no such song||", none.getTitle() + "|" + none.getArtist() + "|" + none.getAlbum());
	}

	@Test
	public void albumImageIsCachedOnlyForIdsInsideTheCacheFolder() throws Exception {
		// Deleted first, so the file checked below must come from this lookup.
		new File("/sdcard/.music_ifl/4455.jpg").delete();
		Track cached = TrackInfoHandler_zh.getTrackInfo(context, new Track("", "hotel", "eagles", "", "4455"));
		assertEquals("/sdcard/.music_ifl/4455.jpg", cached.getImage());
		assertTrue(new File(cached.getImage()).length() > 0);
		// An album id that climbs out of .music_ifl gets no image and writes nothing outside it.
		Track outside = TrackInfoHandler_zh.getTrackInfo(context, new Track("", "hotel", "eagles", "", "../../tmp/4455"));
		assertEquals("", outside.getImage());
		assertTrue(!new File("/tmp/4455.jpg").exists());
		File cutShort = new File("/sdcard/.music_ifl/1207.jpg");
		cutShort.delete();
		Device.stopServer();
		// Port 80 is free once the server is stopped; the cut-short image must not stay in the
		// cache.
		try (ServerSocket line = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			answerCutShort(line);
			TrackInfoHandler_zh.getTrackInfo(context, new Track("", "甜蜜蜜", "邓丽君", "", "1207"));
		}
		assertFalse(cutShort.exists());
	}

	@Test
	public void newFileBuildsArtistAlbumTitlePathWithTheLinksExtension() {
		String music = new File("/sdcard/Music").getAbsolutePath();
		Track track = new Track("", "AC/DC: Live?", "Eagles", "Hotel California", "");
		// The slash, colon and question mark in the title become "_", and the extension follows
		// the link.
		assertEquals(music + "/Eagles/Hotel California/AC_DC_ Live_.mp3", MusicUtils.newFile(track, SONGS + "song/4.mp3"));
		assertEquals(music + "/Eagles/Hotel California/AC_DC_ Live_.wma", MusicUtils.newFile(track, SONGS + "song/4.wma"));
		assertEquals("", MusicUtils.newFile(track, SONGS + "song/4.ogg"));
		track.setTitle("");
		// An empty title is replaced by the link's hashCode.
		assertEquals(music + "/Eagles/Hotel California/" + (SONGS + "x.mp3").hashCode() + ".mp3",
				MusicUtils.newFile(track, SONGS + "x.mp3"));
	}

	@Test
	public void downloadShorterThanItsContentLengthFailsAndLeavesNoFile() throws Exception {
		// Port 0 takes any free port, so the Device server stays up.
		try (ServerSocket line = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			answerCutShort(line);
			File file = new File("/sdcard/Music/short.mp3");
			String url = "http://localhost:" + line.getLocalPort() + "/short.mp3";
			// run is called on the test thread instead of start, so its broadcasts are recorded
			// before the asserts.
			new DownloadTask(context, new Download(new Track("", "short", "", "", ""), url, file.getPath(), "", -1, -1,
					false)).run();
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			// The last broadcast must carry DOWNLOAD_TASK_ERROR, and the partial file must be
			// removed.
			assertTrue(sent.get(sent.size() - 1).getBooleanExtra(DownloadTask.DOWNLOAD_TASK_ERROR, false));
			assertFalse(file.exists());
		}
	}

	/** Answers each request on the line with a body shorter than its Content-Length. */
	private static void answerCutShort(ServerSocket line) {
		new Thread(() -> {
			// Loops until the test's try-with-resources closes the socket, which ends accept with
			// an exception.
			while (!line.isClosed()) {
				try (Socket client = line.accept()) {
					// One read of up to 4096 bytes takes the request; the 250000-byte body is
					// 50000 short of the announced 300000.
					client.getInputStream().read(new byte[4096]);
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 300000\r\n\r\n".getBytes());
					client.getOutputStream().write(new byte[250000]);
				} catch (IOException e) {
					// The test fails on what the app reports.
				}
			}
		}).start();
	}
}
