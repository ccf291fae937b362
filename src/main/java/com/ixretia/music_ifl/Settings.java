/*
 * Shows the preferences from R.xml.settings and stores them under the SETTINGS name, not the
 * default preferences file.
 */
package com.ixretia.music_ifl;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, kept in the "SETTINGS" preferences that CommonUtils reads.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, which binds each preference to the
		// manager's file.
		getPreferenceManager().setSharedPreferencesName("SETTINGS");
		addPreferencesFromResource(R.xml.settings);
	}
}
