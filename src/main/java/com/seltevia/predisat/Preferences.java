package com.seltevia.predisat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Settings screen. On back it converts the chosen timezone to a millisecond offset and starts Main
 * again.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener { 
	Preference prefAlert;
	String alertTitle, TAG, appname;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Common common = newCommon();
	
	/**
	 * Overridable factory, called by the field initializer above before any subclass fields are
	 * set.
	 */
	protected Common newCommon() {
        return new Common();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        appname = common.getNameTAG(this);
        TAG = appname;
        
        //Set dark or light theme
    	common.nightMode(this, PreferenceManager.getDefaultSharedPreferences(getBaseContext()), null, null);
        
        //Load preferences and editor for modification
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        
        //Get alert preference title then append the alert setting to it
        prefAlert = findPreference("prefAlert");
        alertTitle = String.valueOf(prefAlert.getTitle());
        setAlertTitle();

        //Timezone set from system  
        Preference prefTzAuto = findPreference("prefTzAuto");
        // True only right after the auto-timezone button restarted this screen; the toast confirms
        // the choice, and the flag is cleared so the button works again.
        if (prefs.getBoolean("prefTzAuto", false)) {
        	ListPreference prefTz = (ListPreference) findPreference("prefTz");
        	Toast.makeText(getApplicationContext(), "Timezone set to " + prefTz.getEntry(), Toast.LENGTH_LONG).show();
        	//Mark timezone set from system as being done to allow automatic timezone setting again later
    		editor.putBoolean("prefTzAuto", false);
    		editor.commit();
        }
        prefTzAuto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	// Substring match over the joined entry values, as in Main.
            	if (Arrays.toString(((ListPreference) findPreference("prefTz")).getEntryValues()).contains(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT))) {
            		//System timezone is an option so just map it to heavens-above code
            		editor.putInt("prefTz2", TimeZone.getDefault().getRawOffset());
            		editor.putString("prefTz", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            		editor.putBoolean("prefTzAuto", true);
            		editor.commit();
            		// Restart so the list shows the new value and the toast above appears.
            		finish();
            		startActivity(getIntent());
            	} else {
            		//System timezone was not in our list of options so defaulting to GMT and toasting
            		editor.putString("prefTz", "GMT");
            		editor.commit();
            		// The list shows GMT, and Back takes its offset.
            		((ListPreference) findPreference("prefTz")).setValue("GMT");
            		Toast.makeText(getApplicationContext(), "Unable to use detected timezone.\nPlease select manually.", Toast.LENGTH_LONG).show();
            	}
            return true;
            }
        });
        
        //Clear Data button -> clear alerts & cache
        Preference prefClearData = findPreference("prefClearData");
        prefClearData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	File dir = getCacheDir();
	        	if (dir!= null && dir.isDirectory()) {
	        		if (common.clearCache(dir)) {
	        			Toast.makeText(getApplicationContext(), "Alerts & cache cleared", Toast.LENGTH_LONG).show();
	        		} else {
	        			Toast.makeText(getApplicationContext(), "Error: Unable to clear data", Toast.LENGTH_LONG).show();
	        		}
	        	}
            return true;
            }
        });
        
        //Reset Preferences button -> restore defaults and reload
        Preference prefResetPrefs = findPreference("prefResetPrefs");
        prefResetPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Context context = getBaseContext();
            	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
            	defaultEditor.clear();
    			// Committed first: the defaults are written only where no value is stored.
    			defaultEditor.commit();
            	PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
    			finish();
        		// Reload so the screen shows the restored values.
        		startActivity(getIntent());
            	Toast.makeText(getApplicationContext(), "Preferences reset", Toast.LENGTH_LONG).show();
            return true;
            }
        });
        
        //Reset Values button -> clear stored values
        Preference prefResetValues = findPreference("prefResetValues");
        prefResetValues.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	// valuePref holds the coordinates Main saves.
            	SharedPreferences values = getSharedPreferences("valuePref", MODE_PRIVATE);
            	SharedPreferences.Editor valuesEditor = values.edit();
            	valuesEditor.clear();
            	valuesEditor.commit();
                Toast.makeText(getApplicationContext(), "Values reset", Toast.LENGTH_LONG).show();
            return true;
            }
        });
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
    		//Turn timezone text into number to be used for calculation
    		if (prefs.getString("prefTz", null) != null) {
    			ListPreference prefTz = (ListPreference) findPreference("prefTz");
    			String tzEntry = String.valueOf(prefTz.getEntry());
    			// The entry label must contain "(GMT" followed by the offset in hours, and its
    			// first ")" must close that group. For example, "(GMT-5)" gives -5.0 and
    			// "(GMT+5.5)" gives 5.5.
    			Double offsetHours = Double.parseDouble(tzEntry.substring(tzEntry.indexOf("(GMT") + 4, tzEntry.indexOf(")")));
    			// Hours to milliseconds: -5.0 gives -18000000 and 5.5 gives 19800000; an int holds
    			// even 14 hours (50400000).
    			int offsetMillis = (int) (offsetHours*1000*60*60);
    			editor.putInt("prefTz2", offsetMillis);
    			editor.commit();
    		}
    		//Go to main activity when back button pushed
            // Main is started before finish so a screen stays open; every key still returns false.
            startActivity(common.intentMain(this));
    		finish();
    	}
    	return false;
    }
    
    void setAlertTitle() {
    	//When preference exists set title to preference value
    	String alertTime = prefs.getString("prefAlert", null);
        // prefAlert must have a value. An empty string means no alert time, and a space-separated
        // list means several.
        if (alertTime.equals(""))
        	alertTime = "Disabled";
        else if (alertTime.contains(" "))
        	alertTime = "Multiple";
        prefAlert.setTitle(alertTitle + " = " + alertTime);
    }
    
    //Launch listener for changes to preference
    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while visible, so the title follows changes made on this screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    //Unregister listener when not in focus
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    //Change title preference when changed in the preferences menu
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the alert setting affects a title here.
        if ("prefAlert".equals(key))
        	setAlertTitle();
    }
}
