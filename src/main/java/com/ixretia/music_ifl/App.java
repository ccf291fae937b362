/*
 * Application subclass whose startup sets the AdMob publisher id and lets the ad library use
 * location, before any activity starts.
 */
package com.ixretia.music_ifl;

import android.app.Application;

import com.admob.android.ads.AdManager;

public class App extends Application {

	@Override
    public void onCreate() {
		super.onCreate();
		// Initialize Admob ad stuff.
		AdManager.setPublisherId("YOUR_ADMOB_PUBLISHER_ID");
        AdManager.setAllowUseOfLocation(true);
        
    }

}
