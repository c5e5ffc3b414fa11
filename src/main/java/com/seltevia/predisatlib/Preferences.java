/*
 * Shows the settings from the preferences XML and listens on the default shared preferences, so a
 * change to any key marks the screen's result as RESULT_OK.
 */
package com.seltevia.predisatlib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. A changed setting is returned to the caller as RESULT_OK, which
 * Common.applyPreferencesResult reads.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected Common common;

	protected Common newCommon() {
		return new Common(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before anything else, as its constructor sets Common.prefs, which the listener
		// registration below reads.
		common = newCommon();
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		Common.prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setResult(RESULT_OK);
	}
}
