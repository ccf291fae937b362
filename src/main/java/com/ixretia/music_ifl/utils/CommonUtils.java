/*
 * Holds the app's shared constants (service URLs, broadcast actions, intent extra keys, text
 * markers, a storage path) and small helpers around them. getDownloadUrl is the main routine. It
 * splits a string of candidate links and keeps those with an accepted audio suffix. It then probes
 * each with an HTTP GET, using a client made by getHC, and judges the reply with isResponseOK. The
 * other helpers check the platform SDK level and open a URL for viewing.
 */
package com.ixretia.music_ifl.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CommonUtils {
	public static final String FROMTAG_DEFAULT = "10";
	public static final String SOSOKEY_DEFAULT = "YOUR_SOSOKEY_DEFAULT";

	public static final String APP_NAME = "Music IFL";
	
	public static final String BAIDU_TOP_URL = "http://box.zhangmen.baidu.com/x?op=22&listid=402";
	public static final String TOPTRACKS_URL = "http://ws.audioscrobbler.com/2.0/geo/";
	public static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 5.00; Windows 98)";
	public static final String SOSO_COOKIE = "SOSO_COOKIE";
	public static final String QMFL_JS_URL = "http://cache.music.soso.com/sosocache/release/qmfl.js";
	public static final String MUSIC_DOWNLOAD_URL = "http://cgi.music.soso.com/fcgi-bin/m.q?";
	
	public static final String INFO_TASK_RESULT = "com.ixretia.music_ifl.info_task.result";
	/** The app's own signature permission: its receivers take broadcasts only from apps that hold it. */
	public static final String BROADCAST_PERMISSION = "com.ixretia.music_ifl.permission.BROADCAST";
	public static final String INFO_TASK_RESULT_BOOLEAN = "INFO_TASK_RESULT_BOOLEAN";
	public static final String GET_TOP_TRACKS_RESULT = "com.ixretia.music_ifl.get_top_tracks.result";

	public static final String MUSIC_DOWNLOAD_LINK = "MUSIC_DOWNLOAD_LINK";
	public static final String ALBUM_IMAGE_LINK = "ALBUM_IMAGE_LINK";
	public static final String MUSIC_INFO_TITLE = "MUSIC_INFO_TITLE";
	public static final String MUSIC_INFO_ARTIST = "MUSIC_INFO_ARTIST";
	public static final String MUSIC_INFO_ALBUM = "MUSIC_INFO_ALBUM";
	public static final String MUSIC_INFO_MSG = "MUSIC_INFO_MSG";
	
	public static final String ALBUM_150_LINK = "http://cache.music.soso.com/sosocache/music/pic/albumpic/150";
	
	/**
	 * Marker pairs around the values inside JavaScript Cookie.set(...) calls; the sosokey value
	 * sits in quotes, while the fromtag value does not.
	 */
	public static final String SOSOKEY_START = "Cookie.set(\"qqmusic_sosokey\",\"";
	public static final String SOSOKEY_END = "\",\"soso.com\"";

	public static final String FROMTAG_START = "Cookie.set(\"qqmusic_fromtag\",";
	public static final String FROMTAG_END = ",\"soso.com\"";

	public static final String URL_START = "url:\"";
	public static final String URL_END = "\",";
	public static final String AID_START = "{aid:";
	public static final String AID_END = ",url:";
	public static final String MUSIC_LYRIC_URL = "http://cgi.music.soso.com/fcgi-bin/fcg_download_lrc.q";
	
	public static final String BRACKET_END = "]";
	/**
	 * LRC lyric header tags for title, album and artist, each closed by BRACKET_END.
	 */
	public static final String TI_START = "[ti:";
	public static final String AL_START = "[al:";
	public static final String AR_START = "[ar:";
	
	public static final String FILE_PATH = "/sdcard/.music_ifl";
	
	public static void popupBrowser(Context context, String url) {
		final Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.google.android.browser","com.google.android.browser.BrowserActivity");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		// Launches a fresh ACTION_VIEW intent for the parsed URL, leaving the system to choose the
		// handling activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	/**
	 * True when the SDK level is below 4; if Build.VERSION.SDK cannot be parsed, the default true
	 * is kept, so an unknown level counts as older.
	 */
	public static boolean ltSdkVersion4() {
		Log.d(APP_NAME, Build.MODEL + " ## " + Build.PRODUCT);
		Log.d(APP_NAME,"SDK Version " + Build.VERSION.SDK);
		boolean lt = true;
		
		try {
			lt = (Integer.valueOf(Build.VERSION.SDK) < 4);
		} catch (Exception e) {
		}
		
		return lt;
	}
	
	/**
	 * Strictly greater than 4, so at exactly level 4 both this and ltSdkVersion4 return false; an
	 * unparsable level yields true here too.
	 */
	public static boolean gtSdkVersion4() {
		boolean gt = true;
		
		try {
			gt = (Integer.valueOf(Build.VERSION.SDK) > 4);
		} catch (Exception e) {
		}
		
		return gt;
	}

	public static String getDownloadUrl(Context context, final String urls, final String postString) {
		if (TextUtils.isEmpty(urls)) {
			return "";
		} else {
			SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

			// With MP3_ONLY set in the private SETTINGS preferences, only .mp3 links qualify;
			// otherwise .wma links do too.
			boolean mp3Only = settings.getBoolean("MP3_ONLY", false);
			
			// candidate links are separated by "FI", "SI", ";" or "|"
			final String URLS[] = urls.split("FI|;|SI|\\|");

			for (String url : URLS) {
				boolean toTest;
				if (mp3Only) {
					toTest = (url.startsWith("http") && url.endsWith(".mp3"));
				} else {
					toTest = (url.startsWith("http") && (url.endsWith(".mp3") || url.endsWith(".wma")));
				}
				
				if (!TextUtils.isEmpty(url) && toTest) {
					DefaultHttpClient hc = getHC();
					HttpGet httpGet = new HttpGet(url);
					// The Referer header carries just the link's host name, and the caller's
					// postString goes out as the Cookie header.
					httpGet.setHeader("Referer", httpGet.getURI().getHost());
					httpGet.setHeader("Accept", "*/*");
					httpGet.setHeader("User-Agent", USER_AGENT);
					httpGet.setHeader("Cache-Control", "no-cache");
					httpGet.setHeader("Cookie", postString);

					try {
						// Blocks the calling thread, bounded by the 10-second timeouts set in
						// getHC.
						HttpResponse response = hc.execute(httpGet);
						if (isResponseOK(response)) {
							// A missing Content-Length leaves 0, so such replies are rejected; a
							// non-numeric value throws, is caught below, and the loop moves on.
							int contentLength = 0;
							for (Header header : response.getAllHeaders()) {
								if (header.getName().equalsIgnoreCase("Content-Length")) {
									contentLength = Integer.valueOf(header.getValue());
									break;
								}
							}

							// Only bodies over 200000 bytes count as a real audio file; the first
							// link that passes is returned at once.
							if (contentLength > 200000) {
								return url;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Aborting releases the connection without reading the body, whether the
						// link was accepted, rejected or failed.
						httpGet.abort();
					}
				}
			}

			// Reached when no candidate passes, giving the same result as empty input.
			return "";
		}
	}
    
	public static boolean isResponseOK(HttpResponse hr) {
		// Null-safe; any 2xx status counts as success.
		return hr != null && hr.getStatusLine().getStatusCode() >= 200 && hr.getStatusLine().getStatusCode() < 300;
	}

	/**
	 * Each call builds a new client with 10-second connect and read timeouts.
	 */
	public static DefaultHttpClient getHC() {
		final DefaultHttpClient hc = new DefaultHttpClient();
		final HttpParams hcParams = hc.getParams();
		HttpConnectionParams.setConnectionTimeout(hcParams, 10000);
		HttpConnectionParams.setSoTimeout(hcParams, 10000);
		return hc;
	}
}
