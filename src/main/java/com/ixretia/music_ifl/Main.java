/*
 * The app's main screen. Users can look up one song by title and artist, browse a chart of top
 * tracks picked from a fixed rank list, and watch running downloads. The Ifl button shows a
 * searching dialog and starts an InfoTask. Its result comes back as a broadcast to infoReceiver,
 * which builds currentTrack and currentDownload and opens the info dialog; choosing yes there
 * hands the download to DownloadService. The service's progress, finish and error broadcasts go to
 * downloadReceiver, which updates or removes rows. The three tabs share one layout and are
 * switched by view visibility. Receivers, the wake lock and the download list are live only
 * between onResume and onPause.
 */
package com.ixretia.music_ifl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretia.music_ifl.ranks.Ranks_zh;
import com.ixretia.music_ifl.top_tracks.TopTracksHandler_zh;
import com.ixretia.music_ifl.utils.CommonUtils;
import com.ixretia.music_ifl.utils.MusicUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The dialogs, current track, current download, info message, search task and current tab are
 * static, so they outlive a single instance of this activity, for example across an orientation
 * change; onDestroy clears only the dialog references.
 */
public class Main extends Activity {

	//dialog
	private static final int DIALOG_NO_CONN = 1;
	private static final int DIALOG_NO_SDCARD = 2;
	private static final int DIALOG_INFO = 3;
	private static final int DIALOG_SEARCHING = 4;

	//menu
    private static final int MENU_SETTINGS = Menu.FIRST;
    
    //tabs
    public static final int TAB_TRACKS = 0;
    public static final int TAB_RANKS = 1;
    public static final int TAB_DOWNLOADS = 2;
    /**
     * The same key is used for the saved-state Bundle and for the tab extra read in onNewIntent.
     */
    public static final String STATE_TAB = "com.ixretia.music_ifl.state_tab";

    /**
     * Created or repaired by setupAppFolder during onCreate.
     */
    private static File appFolder = new File(CommonUtils.FILE_PATH);

    //dialogs
    private static AlertDialog adNoConn = null;
    private static AlertDialog adNoSdcard = null;
    private static AlertDialog adInfo = null;
    /**
     * Once built, these dialogs are reused by later instances through setOwnerActivity instead of
     * being rebuilt.
     */
    private static ProgressDialog pdSearching = null;
    
    //lists
    private ArrayList<Track> topTracks;
    private ArrayList<Download> downloads;
    private ArrayList<Rank> ranks;

   //fields
    private static Track currentTrack;
    private static Download currentDownload;
    private static String musicInfoMsg;

    //buttons
    private Button btnIfl;
    private Button btnTracks;
    private Button btnRanks;
    private Button btnDownloads;

    //text views
    private TextView tvDownloadTip;
	private TextView tvListInfo;
	
	//edit texts
	private EditText etMusicTitle;
	private EditText etArtist;
	
	//list views
	private ListView lvTopTracks;
	private TrackAdaptor taTopTracks;
	
	private ListView lvRanks;
	private RankAdaptor raRanks;
	
	private ListView lvDownloads;
	private DownloadAdaptor daDownloads;

	//broadcast receiver & filter
	private BroadcastReceiver downloadReceiver;
	private IntentFilter downloadTaskFilter;
	
	private BroadcastReceiver infoReceiver;
	private IntentFilter infoTaskFilter;
	
	/**
	 * Acquired in onResume and released in onPause, so the screen stays dimly lit only while this
	 * activity is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Held statically so the searching dialog's back-key listener can cancel the most recent
	 * search.
	 */
	private static InfoTask infoTask;
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only records the requested tab, defaulting to TAB_TRACKS when the extra is absent; no
		// views are switched here.
		currentTab = intent.getIntExtra(STATE_TAB, TAB_TRACKS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, getString(R.string.settings))
		.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent activitySettings = new Intent(this, Settings.class);
			startActivity(activitySettings);
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch(id){
		case DIALOG_NO_CONN:
			// showDialog calls this only the first time an id is shown in an activity, so a dialog
			// built by an earlier instance is re-owned rather than built again.
			if(adNoConn != null){
				adNoConn.setOwnerActivity(this);
			}
			else{
				adNoConn = new AlertDialog.Builder(this).create();
				// Not cancelable, so OK is the only way to close it, and OK finishes the activity.
				adNoConn.setCancelable(false);
				adNoConn.setTitle(getString(R.string.no_conn));
				adNoConn.setMessage(getString(R.string.err_quit));
				adNoConn.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						adNoConn.dismiss();
						Main.this.finish();
					}
				});
			}
			ret = adNoConn;
			break;
		case DIALOG_NO_SDCARD:
			if(adNoSdcard != null){
				adNoSdcard.setOwnerActivity(this);
			}
			else{
				adNoSdcard = new AlertDialog.Builder(this).create();
				adNoSdcard.setCancelable(false);
				adNoSdcard.setTitle(getString(R.string.no_sdcard));
				adNoSdcard.setMessage(getString(R.string.err_quit));
				adNoSdcard.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						adNoSdcard.dismiss();
						Main.this.finish();
					}
				});
			}
			ret = adNoSdcard;
			break;
		case DIALOG_INFO:
			// Always rebuilt, because its content depends on currentTrack and musicInfoMsg;
			// handleInfoReceiver calls removeDialog first so that this case runs for every search
			// result.
			adInfo = new AlertDialog.Builder(this).create();

			adInfo.setTitle(getString(R.string.info_dialog_title));
			
			LayoutInflater inflater = LayoutInflater.from(adInfo.getContext());
			View v = inflater.inflate(R.layout.info_dialog, null);

			if(currentTrack != null){
				ImageView albumImageView = (ImageView) v.findViewById(R.id.albumImage);
				Drawable albumImage;
				// An empty image path falls back to the bundled album drawable; otherwise the
				// image is loaded from that file path.
				if(TextUtils.isEmpty(currentTrack.getImage()))
					albumImage = getResources().getDrawable(R.drawable.album);
				else
					albumImage = Drawable.createFromPath(currentTrack.getImage());
				albumImageView.setImageDrawable(albumImage);
			}
						
			if(!TextUtils.isEmpty(musicInfoMsg)){
				TextView musicInfoView = (TextView) v.findViewById(R.id.musicInfo);
				musicInfoView.setText(musicInfoMsg);
			}
			
			adInfo.setView(v);

			adInfo.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_download), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					adInfo.dismiss();
					handleInfoDialogYes();
				}
			});

			ret = adInfo;
			break;
		case DIALOG_SEARCHING:
			if(pdSearching != null){
				pdSearching.setOwnerActivity(this);
			}
			else{
				pdSearching = new ProgressDialog(this);
				pdSearching.setTitle(getString(R.string.searching));
				pdSearching.setMessage(getString(R.string.wait));
				// Back cancels the running infoTask and dismisses the dialog, and returning true
				// consumes the key; any other key returns false and gets default handling.
				pdSearching.setOnKeyListener(new Dialog.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret = false;
						switch(keyCode){
						case KeyEvent.KEYCODE_BACK:
							infoTask.cancel();
							pdSearching.dismiss();
							ret = true;
							break;
						default:
							break;
						}
						return ret;
					}
				});
			}
			ret = pdSearching;
			break;
		default:
			break;
		}
		return ret;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The SD card and connection checks only show a dialog, and setup carries on either way.
		// The list setup must come before handleOrientationChange, which fills topTracks.
		// restoreSavedInstanceState runs last so that its tab choice overrides the tracks tab
		// chosen while loading.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		etMusicTitle = (EditText) findViewById(R.id.etMusicTitle);
		etArtist = (EditText) findViewById(R.id.etArtist);
		
		//detect SD Card
		detectSDCard();

		//detect connection
		detectConnection();

		//setup app folder
		setupAppFolder();
		
		//information receiver
		setupInfoReceiver();
		
		//download receiver
		setupDownloadReceiver();
		
		//setup all buttons
		setupButtons();
		
		//setup top tracks
		setupTracks();
		
		//setup ranks
		setupRanks();
		
		//setup download list
		setupDownloads();
		
		setupWakeLock();
		
		setupDownloadService();
		
		handleOrientationChange();
		
		restoreSavedInstanceState(savedInstanceState);
	}

	private void setupDownloadService(){
		// The static context and notification manager are set before the service is started.
		DownloadService.setAppContext(getApplicationContext());
		DownloadService.setupNotificationManager();
		Intent downloadService =  new Intent(getApplicationContext(), DownloadService.class);
		startService(downloadService);
	}
	
	private void setupDownloadReceiver(){
		downloadReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				handleDownloadReceiver(context, intent);
			}
		};
		// Only the filter is built here; both receivers are registered with a permission in
		// onResume.
		downloadTaskFilter = new IntentFilter(DownloadTask.DOWNLOAD_TASK_BROADCAST);
	}
	
	private void setupInfoReceiver(){
		infoReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				handleInfoReceiver(context, intent);
			}
		};
		infoTaskFilter = new IntentFilter(CommonUtils.INFO_TASK_RESULT);
	}

	private void setupAppFolder(){
		// A plain file at the folder path is deleted and replaced by a directory. mkdir creates
		// only the last path component.
		if(appFolder.exists()){
			if(!appFolder.isDirectory()){
				appFolder.delete();
				appFolder.mkdir();
			}
		}
		else{
			appFolder.mkdir();
		}
	}

	private void setupButtons(){
		btnIfl = (Button) findViewById(R.id.btnIfl);
		btnIfl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonIfl();
			}
		});
		
		btnTracks = (Button) findViewById(R.id.btnTracks);
		btnTracks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonTracks();
			}
		});
		
		btnRanks = (Button) findViewById(R.id.btnRanks);
		btnRanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonRanks();
			}
		});
		
		btnDownloads = (Button) findViewById(R.id.btnDownloads);
		btnDownloads.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonDownloads();
			}
		});
	}
	
	private void setupTracks(){
		tvListInfo = (TextView) findViewById(R.id.tvListInfo);
		
		topTracks = new ArrayList<Track>();
		lvTopTracks = (ListView) findViewById(R.id.lvTopTracks);
		// The adapter keeps this same list object, so later loads refill it with clear and addAll
		// rather than assigning a new list.
		taTopTracks = new TrackAdaptor(this, R.layout.track_list_item, topTracks);
		lvTopTracks.setAdapter(taTopTracks);
		lvTopTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Track track = (Track) parent.getItemAtPosition(position);
				etMusicTitle.setText(track.getTitle());
				etArtist.setText(track.getArtist());
			}
		});
	}

	private void setupRanks(){
		ranks = new ArrayList<Rank>();
		// Copies the fixed Ranks_zh.RANKS array into a list for the adapter; tapping a rank loads
		// its chart by URL.
		for(Rank rank: Ranks_zh.RANKS){
			ranks.add(rank);
		}
		lvRanks = (ListView) findViewById(R.id.lvRanks);

		raRanks = new RankAdaptor(this, R.layout.rank_list_item, ranks);
		lvRanks.setAdapter(raRanks);
		lvRanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Rank rank = (Rank) parent.getItemAtPosition(position);
				handleLoadTracks(rank.getUrl());
			}
		});
	}
	
	private void setupDownloads(){
		tvDownloadTip = (TextView) findViewById(R.id.tvDownloadTip);
		
		downloads = new ArrayList<Download>();
		lvDownloads = (ListView) findViewById(R.id.lvDownloads);
		daDownloads = new DownloadAdaptor(this, R.layout.download_list_item, downloads);
		lvDownloads.setAdapter(daDownloads);
		// A long press cancels the service task by URL and removes the row at once. Returning true
		// marks the long press as handled.
		lvDownloads.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Download download = (Download) parent.getItemAtPosition(position);
				DownloadService.cancelTask(download.getUrl());
				removeDownload(download);
				return true;
			}
		});
	}
	
	private void setupWakeLock(){
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created with the app name as its tag, but not held until onResume acquires it.
        wakeLock = pm.newWakeLock(
        		PowerManager.SCREEN_DIM_WAKE_LOCK, CommonUtils.APP_NAME);
	}
	
	private void handleOrientationChange(){
        // The Track[] comes from onRetainNonConfigurationInstance of the previous instance. It is
        // null on first launch or when that list was empty, and then the first rank is loaded from
        // the network.
        Object loadedData = getLastNonConfigurationInstance();
    
        if(loadedData != null){
        	Track[] loadedTracks = (Track[])loadedData;
        	for(Track t: loadedTracks){
        		topTracks.add(t);
        	}
        	
        	updateTopTracks.run();
        }
        else{
        	handleLoadTracks(Ranks_zh.RANKS[0].getUrl());
        }
	}
	
	/**
	 * Must run on the UI thread. It shows only the track list, sets the tab to tracks, refreshes
	 * the adapter and scrolls to the top.
	 */
	private Runnable updateTopTracks = new Runnable() {
		public void run() {
			resetVisibility();
			lvTopTracks.setVisibility(View.VISIBLE);
			currentTab = TAB_TRACKS;
			taTopTracks.notifyDataSetChanged();
			lvTopTracks.setSelection(0);
		}
	};

	/**
	 * getInt returns 0, which is TAB_TRACKS, when the key is missing. For example, a saved value
	 * of 2 while currentTab is 0 switches to the downloads tab; equal values leave the views as
	 * they are.
	 */
	private void restoreSavedInstanceState(final Bundle savedInstanceState){
		if(savedInstanceState != null){
			int oldTab = savedInstanceState.getInt(STATE_TAB);
			if(currentTab != oldTab){
				switch(oldTab){
				case TAB_DOWNLOADS: handleButtonDownloads(); break;
				case TAB_TRACKS: handleButtonTracks(); break;
				case TAB_RANKS: handleButtonRanks(); break;
				}
			}
		}
	}

	private void detectConnection(){
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext()
		.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		// A missing active network, or one not in the CONNECTED state, shows the blocking
		// no-connection dialog.
		if(netInfo == null || netInfo.getState() != NetworkInfo.State.CONNECTED){
			showDialog(DIALOG_NO_CONN);
		}
	}

	private void detectSDCard(){
		// Any state other than MEDIA_MOUNTED, including a read-only mount, counts as no SD card.
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			showDialog(DIALOG_NO_SDCARD);
		}
	}

	private static int currentTab = TAB_TRACKS;
	/**
	 * Hides all five tab views and resets the tab to tracks; each caller then shows its own views
	 * and sets its own tab.
	 */
	private void resetVisibility(){
		tvListInfo.setVisibility(View.GONE);
		lvTopTracks.setVisibility(View.GONE);
		lvRanks.setVisibility(View.GONE);
		tvDownloadTip.setVisibility(View.GONE);
		lvDownloads.setVisibility(View.GONE);
		currentTab = TAB_TRACKS;
	}

	private void handleButtonDownloads(){
		resetVisibility();

		tvDownloadTip.setVisibility(View.VISIBLE);
		lvDownloads.setVisibility(View.VISIBLE);
		currentTab = TAB_DOWNLOADS;
	}

	private void handleButtonRanks(){
		resetVisibility();

		lvRanks.setVisibility(View.VISIBLE);
		currentTab = TAB_RANKS;
	}

	private void handleButtonTracks(){
		resetVisibility();

		lvTopTracks.setVisibility(View.VISIBLE);
		currentTab = TAB_TRACKS;
	}

	/**
	 * The extras decide the case. Finished removes the row with a finished toast. Not finished
	 * with an error removes it with an error toast. Otherwise a progress below zero, including the
	 * default -1 when the extra is missing, is treated as cancelled. Zero or more updates the row;
	 * for example, 0 makes the bar indeterminate.
	 */
	private void handleDownloadReceiver(final Context context, final Intent intent){
		boolean isFinished = intent.getBooleanExtra(DownloadTask.DOWNLOAD_TASK_FINISHED, false);
		boolean isError = intent.getBooleanExtra(DownloadTask.DOWNLOAD_TASK_ERROR, false);
		String url = intent.getStringExtra(DownloadTask.DOWNLOAD_TASK_URL);

		if(!isFinished){
			if(isError){
				removeDownload(url);
				Toast.makeText(Main.this, 
						getString(R.string.err_download), Toast.LENGTH_SHORT).show();
			}
			else{
				int progress = intent.getIntExtra(DownloadTask.DOWNLOAD_TASK_PROGRESS, -1);
				if(progress < 0){
					removeDownload(url);
					Toast.makeText(Main.this, 
							getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
				}
				else{
					updateDownloadProgress(url, progress);
				}
			}
		}
		else{
			removeDownload(url);
			Toast.makeText(Main.this, 
					getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
		}
	}

	private void handleInfoReceiver(final Context context, final Intent intent){
		// The searching dialog is dismissed for both success and failure results.
		pdSearching.dismiss();
		boolean booleanResult = intent.getBooleanExtra(CommonUtils.INFO_TASK_RESULT_BOOLEAN, false);
		if(booleanResult){
			String musicDownloadLink = intent.getStringExtra(CommonUtils.MUSIC_DOWNLOAD_LINK);
			musicInfoMsg = intent.getStringExtra(CommonUtils.MUSIC_INFO_MSG);
			String artist = intent.getStringExtra(CommonUtils.MUSIC_INFO_ARTIST);
			String album = intent.getStringExtra(CommonUtils.MUSIC_INFO_ALBUM);
			String title = intent.getStringExtra(CommonUtils.MUSIC_INFO_TITLE);
			String cookie = intent.getStringExtra(CommonUtils.SOSO_COOKIE);
			
			String albumImageLink = intent.getStringExtra(CommonUtils.ALBUM_IMAGE_LINK);
			
			// The first Track argument is left empty. The Download starts with -1, -1 and false,
			// and its target file comes from MusicUtils.newFile.
			currentTrack = new Track("", title, artist, album, albumImageLink);
			currentDownload = new Download(currentTrack, musicDownloadLink, 
					MusicUtils.newFile(currentTrack, musicDownloadLink), cookie, -1, -1, false);
			// removeDialog discards the cached info dialog, so the following showDialog rebuilds
			// it with the new track and message.
			removeDialog(DIALOG_INFO);
			showDialog(DIALOG_INFO);
		}
		else{
			// On failure the message is only toasted; currentTrack and currentDownload keep their
			// earlier values.
			musicInfoMsg = intent.getStringExtra(CommonUtils.MUSIC_INFO_MSG);
			Toast.makeText(Main.this, musicInfoMsg, Toast.LENGTH_SHORT).show();
		}
	}

	private void handleInfoDialogYes(){
		// Adds the download to the local list, passes the same object to the service, then
		// switches to the downloads tab.
		addDownload(currentDownload);
		DownloadService.addTask(currentDownload);
		handleButtonDownloads();
	}
	
	private void handleButtonIfl(){
		showDialog(DIALOG_SEARCHING);
		// The raw field text is passed to InfoTask unchanged, even if empty. Its result is heard
		// only while infoReceiver is registered, between onResume and onPause.
		infoTask = new InfoTask(this, etMusicTitle.getText().toString(), 
				etArtist.getText().toString());
		infoTask.start();
	}

	private void handleLoadTracks(final String url){
		resetVisibility();
		tvListInfo.setVisibility(View.VISIBLE);
		currentTab = TAB_TRACKS;
		// The chart is fetched off the UI thread. tvListInfo stays visible until updateTopTracks
		// calls resetVisibility after the fetch.
		Thread tTopTracks = new Thread(new Runnable() {
			public void run() {
				// The list that the adapter reads changes on the UI thread only.
				final ArrayList<Track> tracks = TopTracksHandler_zh.getTopTracks(Main.this.getApplicationContext(),url);
				runOnUiThread(new Runnable() {
					public void run() {
						topTracks.clear();
						topTracks.addAll(tracks);
						updateTopTracks.run();
					}
				});
			}
		});
		tTopTracks.start();
	}

	private void addDownload(Download download){
		downloads.add(download);
		daDownloads.notifyDataSetChanged();
		Log.d(CommonUtils.APP_NAME, "Add download " + download.getTitle());
	}

	private void removeDownload(String url){
		// Matches the URL ignoring case and removes only the first match. The break is needed,
		// because continuing a for-each loop after removing from the list would throw
		// ConcurrentModificationException.
		for(Download d: downloads){
			if(d.getUrl().equalsIgnoreCase(url)){
				if(downloads.remove(d)){
					daDownloads.notifyDataSetChanged();
				}
				Log.d(CommonUtils.APP_NAME, "Remove download " + d.getTitle());
				break;
			}
		}
	}

	private void removeDownload(Download download){
		if(downloads.remove(download)){
			daDownloads.notifyDataSetChanged();
		}
		Log.d(CommonUtils.APP_NAME, "Remove download " + download.getTitle());
	}

	private void updateDownloadProgress(String url, int progress){
		for(int i = 0; i<downloads.size(); i++){
			Download d = downloads.get(i);
			if(d.getUrl().equalsIgnoreCase(url)){
				// Only visible rows have child views, so the list index is offset by the first
				// visible position; for example, item 5 with first visible 3 is child 2. Rows off
				// screen give null and are skipped, because this method keeps no progress value.
				View v = lvDownloads.getChildAt(i - lvDownloads.getFirstVisiblePosition());
				if(v != null){
					ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbDownloading);
					// A positive progress sets a determinate bar; 0 switches the bar to
					// indeterminate.
					if(progress > 0){
						if(pb.isIndeterminate()){
							pb.setIndeterminate(false);
						}
						pb.setProgress(progress);
					}
					else{
						if(!pb.isIndeterminate()){
							pb.setIndeterminate(true);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause() {
		// onPause clears the list and onResume refills it from the service's running downloads.
		// Clearing first keeps the rows from being duplicated on each resume.
		wakeLock.release();
		unregisterReceiver(downloadReceiver);
		unregisterReceiver(infoReceiver);
		clearDownloads();
		super.onPause();
	}

	private void clearDownloads(){
		downloads.clear();
		daDownloads.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		restoreDownloads();
		wakeLock.acquire();
		registerReceiver(downloadReceiver, downloadTaskFilter, CommonUtils.BROADCAST_PERMISSION, null);
		registerReceiver(infoReceiver, infoTaskFilter, CommonUtils.BROADCAST_PERMISSION, null);
	}

	private void restoreDownloads(){
		// Adds to the list that onPause emptied, so the rows match the service's running
		// downloads.
		downloads.addAll(DownloadService.getRunningDownloads());
		daDownloads.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy()
	{
		// Dropping the static dialogs makes the next instance build new ones instead of re-owning
		// these.
		adNoSdcard = null;
		adNoConn = null;
		adInfo = null;
		pdSearching = null;
		
		// The service is stopped only when it reports no downloading items; otherwise it keeps
		// running after the activity is gone.
		if(DownloadService.getDownloadingItems() <= 0){
			Intent downloadService =  new Intent(getApplicationContext(), DownloadService.class);
			stopService(downloadService);
		}
		
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Copies the tracks into an array for the next instance. An empty list returns null, which
		// makes the next instance reload the first rank.
		if(topTracks.size() > 0){
			Track[] loadedTracks = new Track[topTracks.size()];
			for(int i=0; i<topTracks.size(); i++){
				loadedTracks[i] = topTracks.get(i);
			}
			return loadedTracks;
		}
		return null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the tab shown now, which restoreSavedInstanceState reads back after the views are
		// rebuilt.
		outState.putInt(STATE_TAB, currentTab);
	}
}
