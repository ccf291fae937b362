package com.ixretia.music_ifl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.ixretia.music_ifl.utils.CommonUtils;
import com.ixretia.music_ifl.utils.MediaScannerNotifier;
import com.ixretia.music_ifl.utils.MimeTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Download task represents the download thread to download songs.
 *
 */
public class DownloadTask extends Thread {
	

	/**
	 * Broadcast action and extras. Every broadcast carries the source URL, plus the FINISHED and
	 * ERROR flags, and PROGRESS for progress and cancellation.
	 */
	public static final String DOWNLOAD_TASK_BROADCAST = "com.ixretia.music_ifl.download_task_broadcast"; 
	public static final String DOWNLOAD_TASK_URL = "com.ixretia.music_ifl.download_task_url";
	public static final String DOWNLOAD_TASK_FINISHED = "com.ixretia.music_ifl.download_task_finished";
	public static final String DOWNLOAD_TASK_ERROR = "com.ixretia.music_ifl.download_task_error";
	public static final String DOWNLOAD_TASK_PROGRESS = "com.ixretia.music_ifl.download_task_progress";
	
	/**
	 * Intent for broadcasting the download state.
	 */
	private Intent broadcast;
	
	/**
	 * Flag that marks the cancel status of the downloading.
	 */
	private boolean cancelled = false;
	
	/**
	 * Flag that marks whether the download is started or not.
	 */
	private boolean started = false;
	
	/**
	 * Flag that marks whether the download is finished or not.
	 */
	private boolean finished = false;
	
	/**
	 * The context used for broadcasts and media scanning.
	 */
	private Context context;
	
	/**
	 * The file of downloaded music.
	 */
	private File musicFile;
	
	/**
	 * The HTTP client.
	 */
	private DefaultHttpClient hc;
	
	/**
	 * HttpGet request object.
	 */
	private HttpGet hg;
	
	/**
	 * HttpResponse object used when sending out the HttpGet request.
	 */
	private HttpResponse hr;
	
	/**
	 * The download.
	 */
	private Download download;
	
	/**
	 * Constructor of Download task with a context and the download item.
	 * @param context the context used for broadcasts and media scanning.
	 * @param download download item containing all the properties of the downloading music.
	 */
	public DownloadTask(Context context, Download download) {
		musicFile = new File(download.getPath());
		this.download = download;
		this.context = context;
		broadcast = new Intent(DOWNLOAD_TASK_BROADCAST);
		broadcast.putExtra(DOWNLOAD_TASK_URL, download.getUrl());
	}
	
	/**
	 * Marks the task started as its thread starts: the service's timer runs once for every
	 * start of the service, and a second run in the same tick must not start it again.
	 */
	@Override
	public synchronized void start() {
		started = true;
		super.start();
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public Download getDownload() {
		return download;
	}
	
	/**
	 * Every path ends with finished = true, which the service uses to free the slot and drop the
	 * task. Error broadcasts are skipped once the task is cancelled.
	 */
	@Override
	public void run() {
		// Starts the download.
		started = true;
		hc = CommonUtils.getHC();
		hg = new HttpGet(download.getUrl());
		// Referer is set to the bare host name of the request URL.
		hg.setHeader("Referer", hg.getURI().getHost());
		hg.setHeader("Accept", "*/*");
		hg.setHeader("User-Agent", CommonUtils.USER_AGENT);
		hg.setHeader("Cache-Control", "no-cache");
		hg.setHeader("Cookie", download.getCookie());
		try {
			hr = hc.execute(hg);
		} catch (Exception ex) {
			ex.printStackTrace();
			broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
			broadcast.putExtra(DOWNLOAD_TASK_ERROR, true);
			if(!cancelled) {
				context.sendBroadcast(broadcast);
			}
			finished = true;
			return;
		}
		if(CommonUtils.isResponseOK(hr)) {
			int progress = 0;
			int current = 0;
			// Stays 0 when Content-Length is absent. Progress then always reports 0 and the size
			// check below is skipped.
			int length = 0;
			Header[] headers = hr.getAllHeaders();
			for(Header h : headers) {
				if(h.getName().equalsIgnoreCase("Content-Length")) {
					length = Integer.valueOf(h.getValue());
					break;
				}
			}
			try {
				musicFile.createNewFile();
			} catch (Exception ex) {
				ex.printStackTrace();
				broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
				broadcast.putExtra(DOWNLOAD_TASK_ERROR, true);
				if(!cancelled) {
					context.sendBroadcast(broadcast);
				}
				finished = true;
				return;
			}
			FileOutputStream out;
			try {
				out = new FileOutputStream(musicFile);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				musicFile.delete();
				broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
				broadcast.putExtra(DOWNLOAD_TASK_ERROR, true);
				if(!cancelled) {
					context.sendBroadcast(broadcast);
				}
				finished = true;
				return;
			}
			try {
				InputStream in = hr.getEntity().getContent();
				byte[] buffer = new byte[8192];
				int len;
				int oldProgress = 0;
				// The cancel flag is checked after each read, so a cancelled download stops before
				// writing the chunk just read.
				while((len = in.read(buffer)) > 0) {
					if(cancelled) {
						break;
					}
					out.write(buffer, 0, len);
					current += len;					
					broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
					broadcast.putExtra(DOWNLOAD_TASK_ERROR, false);
					progress = 0;
					if(length > 0) {
						progress = (int) ((long) current * 100 / length);
					}
					// Broadcasts only when progress grows by more than 2 points, for example 0 to
					// 3 and then 3 to 6, which limits broadcast traffic.
					if(progress - oldProgress > 2) {
						oldProgress = progress;
						broadcast.putExtra(DOWNLOAD_TASK_PROGRESS, progress);
						context.sendBroadcast(broadcast);
					}
				}
				in.close();
				out.close();
				// Accepts a body within 1000 bytes of Content-Length. For length 5,000,000,
				// anything from 4,999,000 to 5,001,000 passes; otherwise the file is deleted and
				// reported as an error.
				if(length > 0 && (current < length - 1000 || current > length + 1000)) {
					musicFile.delete();
					broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
					broadcast.putExtra(DOWNLOAD_TASK_ERROR, true);
					if(!cancelled) {
						context.sendBroadcast(broadcast);
						finished = true;
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Releases the connection and the file before the partial file is deleted.
				hg.abort();
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				musicFile.delete();
				broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
				broadcast.putExtra(DOWNLOAD_TASK_ERROR, true);
				if(!cancelled) {
					context.sendBroadcast(broadcast);
				}
				finished = true;
				return;
			}
			if(!cancelled) {
				// Save the album art if there is an image.
				if(!TextUtils.isEmpty(download.getImage())) {
					try {
						// Album art is written as AlbumArt.jpg beside the song, replacing any
						// existing file. Failures here do not fail the download.
						File albumArtJpg = new File(musicFile.getParent(), "AlbumArt.jpg");		
						if(albumArtJpg.exists()){
							albumArtJpg.delete();
						}
						albumArtJpg.createNewFile();
						// getImage() is read as a local file path.
						Bitmap bm = BitmapFactory.decodeFile(download.getImage());
						FileOutputStream artOut = new FileOutputStream(albumArtJpg);
						bm.compress(Bitmap.CompressFormat.JPEG, 75, artOut);
						artOut.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// Tells the system there's a new file.
				MimeTypes mts = new MimeTypes();
				MediaScannerNotifier sn = new MediaScannerNotifier(context, musicFile.getAbsolutePath(),
						mts.getMimeType(musicFile.getAbsolutePath()));
				broadcast.putExtra(DOWNLOAD_TASK_FINISHED, true);
				broadcast.putExtra(DOWNLOAD_TASK_ERROR, false);
				context.sendBroadcast(broadcast);
			} else {
				if(musicFile.exists()) {
					musicFile.delete();
					Log.d(CommonUtils.APP_NAME, "Delete cancelled downloading");
				}
			}
			// A PROGRESS of -1 with ERROR false marks a cancelled download, distinct from an error
			// broadcast.
			if(cancelled) {
				broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
				broadcast.putExtra(DOWNLOAD_TASK_ERROR, false);
				broadcast.putExtra(DOWNLOAD_TASK_PROGRESS, -1);
				context.sendBroadcast(broadcast);
				Log.d(CommonUtils.APP_NAME, download.getTitle() + " download canclled.");
			}
			finished = true;
		} else {
			// On a non-OK response the request is aborted without reading its body.
			hg.abort();
			Log.e(CommonUtils.APP_NAME, "HTTP GET error.");
			broadcast.putExtra(DOWNLOAD_TASK_FINISHED, false);
			broadcast.putExtra(DOWNLOAD_TASK_ERROR, true);
			if(!cancelled) {
				context.sendBroadcast(broadcast);
			}
			finished = true;
		}
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
}
