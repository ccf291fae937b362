package com.ixretia.music_ifl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixretia.music_ifl.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry and scheduler for download tasks. setAppContext and then
 * setupNotificationManager must run before addTask or onStart, because both use appContext and
 * notifMgr.
 */
public class DownloadService extends Service {
	
	public static final int NOTIF_ID = 0;	
	
	/**
	 * Download tasks update interval.
	 */
	private static final long UPDATE_INTERVAL = 2003;
	
	/**
	 * Timer for scheduling download tasks.
	 */
	private static final Timer timer = new Timer();
	
	/**
	 * The max number of downloading items at a time.
	 */
	private static final int MAX_DOWNLOADING_ITEMS = 3;
	
	/**
	 * Current number of active downloads.
	 */
	private static int downloadingItems = 0;
	
	private static Context appContext = null;
	
	private static NotificationManager notifMgr = null;
	
	/**
	 * Map between the download urls and the download tasks, shared by the UI and timer threads.
	 */
	private static ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();
	
	/**
	 * Sets the context used by the download service.
	 * @param context the context used by the download service.
	 */
	public static void setAppContext(Context context) {
		appContext = context;
	}
	
	/**
	 * Instantiates the notification manager used by the download service.
	 */
	public static void setupNotificationManager() {
		notifMgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Returns current number of active downloads.
	 * @return current number of active downloads.
	 */
	public static int getDownloadingItems() {
		return downloadingItems;
	}
	
	/**
	 * Cancels download task with given source url.
	 * @param dsTaskUrl the source url of the download.
	 */
	public static void cancelTask(String dsTaskUrl) {
		DownloadTask dt = tasks.get(dsTaskUrl);
		// Unknown URLs are ignored. Cancelling only sets a flag that the task checks between
		// reads.
		if(dt != null && !dt.isCancelled()) {    			 
			dt.cancel();
		}
	}
	
	/**
	 * Adds a new download task if there's not another task having the same source url.
	 * @param download the download to be added.
	 */
	public static void addTask(Download download) {
		// Deduplicates by URL. The same URL can be queued again only after the timer has removed
		// its finished task.
		if(tasks.get(download.getUrl()) == null) {
			DownloadTask dt = new DownloadTask(appContext, download);		
			tasks.put(download.getUrl(), dt);
		}
	}
	
	public static ArrayList<Download> getRunningDownloads() {
		ArrayList<Download> downloads = new ArrayList<Download>();
		for (DownloadTask dt : tasks.values()) {
			if(!dt.isFinished()) {
				// Inserting at index 0 reverses iteration order, and the map's iteration order is
				// unspecified either way.
				downloads.add(0, dt.getDownload());
			}
		}    	
		return downloads;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Every 2003 ms, starts waiting tasks while fewer than 3 are counted as running, and
		// retires at most one finished task per tick.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				for (DownloadTask dt : tasks.values()) {
					// Each started task raises the count once, and its removal below lowers it
					// once.
					if(!dt.isStarted() && downloadingItems < MAX_DOWNLOADING_ITEMS) {
						// Add a new notification.
						Intent notifIntent = new Intent(appContext, Main.class);
			    		notifIntent.putExtra(Main.STATE_TAB, Main.TAB_DOWNLOADS);
			    		PendingIntent contentIntent = PendingIntent.getActivity(appContext,
			    				0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				    	Notification notif = new Notification(android.R.drawable.stat_sys_download,
				    			appContext.getString(R.string.notif_down_start),
				    			System.currentTimeMillis());
				    	notif.flags |= Notification.FLAG_AUTO_CANCEL;
				    	notif.setLatestEventInfo(appContext,
				    			appContext.getString(R.string.app_name),
				    			appContext.getString(R.string.notif_down_start),
				    			contentIntent);
				    	// Both notifications use NOTIF_ID, so each replaces the previous one; the
				    	// extra opens Main on the downloads tab.
				    	notifMgr.notify(NOTIF_ID, notif);
				    	// Start download.
						dt.start();
						downloadingItems++;
						Log.d(CommonUtils.APP_NAME, "Current tasks: " + downloadingItems);
					}
					if(dt.isFinished()) {
						downloadingItems--;
						Log.d(CommonUtils.APP_NAME, "Current tasks: " + downloadingItems);
						// The completion notice is posted only when no counted download remains.
						if(downloadingItems == 0) {
							// Notify that all downloads have ended.
							Intent notifIntent = new Intent(appContext, Main.class);
				    		notifIntent.putExtra(Main.STATE_TAB, Main.TAB_TRACKS);
				    		PendingIntent contentIntent = PendingIntent.getActivity(appContext,
				    				0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					    	Notification notif = new Notification(android.R.drawable.stat_sys_download_done,
					    			appContext.getString(R.string.notif_down_end),
					    			System.currentTimeMillis());
					    	notif.flags |= Notification.FLAG_AUTO_CANCEL;
					    	notif.setLatestEventInfo(appContext,
					    			appContext.getString(R.string.app_name),
					    			appContext.getString(R.string.notif_down_end),
					    			contentIntent);
					    	notifMgr.notify(NOTIF_ID, notif);
						}
						tasks.remove(dt.getDownload().getUrl());
						// Iteration stops right after the remove: one finished task a tick.
						break;
					}
				}
			}
		}, 0, UPDATE_INTERVAL);
	}

}
