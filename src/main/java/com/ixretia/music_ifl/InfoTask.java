/*
 * Runs on its own thread to find one working link for a title and artist. It first fetches a
 * script for two cookie values and keeps the defaults when the fetch or the markers fail. It then
 * searches with that cookie and walks the results in page order, testing each result's candidate
 * links until one works. The winning album id goes to TrackInfoHandler_zh for tags and image, and
 * all of it goes out in one broadcast. cancel only sets a flag, which the result loop and the
 * final send check.
 */
package com.ixretia.music_ifl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixretia.music_ifl.track_info.TrackInfoHandler_zh;
import com.ixretia.music_ifl.utils.CommonUtils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Searches a song by title and artist and broadcasts INFO_TASK_RESULT: the first working link,
 * album image and tags, or the message of what went wrong. A cancelled task broadcasts nothing.
 */
public class InfoTask extends Thread {

	private Context context;
	private String title;
	private String artist;
	/**
	 * Set from another thread by cancel; read between results and before the broadcast.
	 */
	private boolean cancelled = false;

	public InfoTask(Context context, String title, String artist) {
		this.context = context;
		this.title = title;
		this.artist = artist;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		// The intent starts as a not-found failure, so any run that finds no link, including an
		// empty results page, broadcasts err_not_found.
		Intent result = new Intent(CommonUtils.INFO_TASK_RESULT);
		result.putExtra(CommonUtils.INFO_TASK_RESULT_BOOLEAN, false);
		result.putExtra(CommonUtils.MUSIC_INFO_MSG, context.getString(R.string.err_not_found));
		DefaultHttpClient hc = CommonUtils.getHC();

		// The session cookie, from qmfl.js where it can be had.
		String sosokey = CommonUtils.SOSOKEY_DEFAULT;
		String fromtag = CommonUtils.FROMTAG_DEFAULT;
		HttpGet hgJs = new HttpGet(CommonUtils.QMFL_JS_URL);
		hgJs.setHeader("User-Agent", CommonUtils.USER_AGENT);
		// Failures here are only printed, and the search below still runs with whatever values
		// were found or with the defaults.
		try {
			HttpResponse hr = hc.execute(hgJs);
			if (CommonUtils.isResponseOK(hr)) {
				String js = EntityUtils.toString(hr.getEntity());
				sosokey = between(js, CommonUtils.SOSOKEY_START, CommonUtils.SOSOKEY_END, sosokey);
				fromtag = between(js, CommonUtils.FROMTAG_START, CommonUtils.FROMTAG_END, fromtag);
			} else {
				// Frees the connection of a refused response whose body is never read.
				hgJs.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String cookie = "qqmusic_sosokey=" + sosokey + "; qqmusic_fromtag=" + fromtag;

		try {
			// The query is the title and artist joined by a space and URL-encoded as GBK, the same
			// charset the page is decoded with.
			HttpGet hg = new HttpGet(CommonUtils.MUSIC_DOWNLOAD_URL + "w="
					+ URLEncoder.encode(title + " " + artist, "GBK"));
			hg.setHeader("User-Agent", CommonUtils.USER_AGENT);
			hg.setHeader("Cookie", cookie);
			HttpResponse hr = hc.execute(hg);
			if (!CommonUtils.isResponseOK(hr)) {
				hg.abort();
				// Throwing lands in the catch below, so a refused search reports err_conn, not
				// err_not_found.
				throw new Exception("Search answered " + hr.getStatusLine());
			}
			String page = EntityUtils.toString(hr.getEntity(), "GBK");
			// Results in order: {aid:<album id>,url:"<candidate links>",...
			int at = page.indexOf(CommonUtils.AID_START);
			// Each pass reads the album id between AID_START and AID_END, then the candidates from
			// the next URL_START up to URL_END, and the next search starts after that URL_END.
			while (at >= 0 && !cancelled) {
				int aidStart = at + CommonUtils.AID_START.length();
				int aidEnd = page.indexOf(CommonUtils.AID_END, aidStart);
				int urlStart = page.indexOf(CommonUtils.URL_START, aidEnd) + CommonUtils.URL_START.length();
				int urlEnd = page.indexOf(CommonUtils.URL_END, urlStart);
				// An empty link means none of this result's candidates worked, so the next result
				// is tried.
				String link = CommonUtils.getDownloadUrl(context, page.substring(urlStart, urlEnd), cookie);
				if (!TextUtils.isEmpty(link)) {
					Track info = TrackInfoHandler_zh.getTrackInfo(context,
							new Track("", title, artist, "", page.substring(aidStart, aidEnd).trim()));
					result.putExtra(CommonUtils.INFO_TASK_RESULT_BOOLEAN, true);
					result.putExtra(CommonUtils.MUSIC_DOWNLOAD_LINK, link);
					result.putExtra(CommonUtils.ALBUM_IMAGE_LINK, info.getImage());
					result.putExtra(CommonUtils.MUSIC_INFO_TITLE, info.getTitle());
					result.putExtra(CommonUtils.MUSIC_INFO_ARTIST, info.getArtist());
					result.putExtra(CommonUtils.MUSIC_INFO_ALBUM, info.getAlbum());
					result.putExtra(CommonUtils.SOSO_COOKIE, cookie);
					result.putExtra(CommonUtils.MUSIC_INFO_MSG, info.getTitle() + "\n" + info.getArtist()
							+ "\n" + info.getAlbum());
					break;
				}
				at = page.indexOf(CommonUtils.AID_START, urlEnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.putExtra(CommonUtils.MUSIC_INFO_MSG, context.getString(R.string.err_conn));
		}
		// A search cancelled before this point broadcasts nothing, even when a link was found.
		if (!cancelled) {
			context.sendBroadcast(result);
		}
	}

	/**
	 * Returns the text between start and end, or fallback where either is missing.
	 */
	private static String between(String text, String start, String end, String fallback) {
		// Example: between("a=1;", "a=", ";", "x") gives "1", and with no ";" after "a=" it gives
		// "x"; the end marker is only looked for after the start.
		int from = text.indexOf(start);
		int to = from < 0 ? -1 : text.indexOf(end, from + start.length());
		return to < 0 ? fallback : text.substring(from + start.length(), to);
	}
}
