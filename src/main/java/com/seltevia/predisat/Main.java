/*
 * Main screen: it keeps latitude, longitude and altitude in three edit fields, can fill them from
 * one GPS fix, and builds pass and flare query URLs from them plus the magnitude, days, period and
 * timezone preferences. onCreate loads settings, builds the views through buildLayout, picks a
 * default timezone, starts the clock and sets up alerts. onClick reads the fields with
 * grab_values, stores them in "valuePref" with save_values, then toggles GPS, opens the alerts
 * list, starts the list activity with url and type extras, or shows the page in an in-app WebView.
 * The gpsupdate flag is shared by togglegps, onClick and the location listener, which turns
 * updates off after one fix. Back steps through WebView history, rebuilds the main layout, or ends
 * the process.
 */
package com.seltevia.predisat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Main extends Activity implements View.OnClickListener {
	Button btnUpdGPS, btnWPass, btnWFlare, btnLPass, btnLFlare, btnAlerts, btnSightings;
	EditText editLat, editLon, editAlt;
	WebView mWebView;
	String magfilter,daysfilter;
	LocationListener locationListener;
	LocationManager lm;
	LinearLayout ll;
	/**
	 * Static, and each onCreate replaces it with a dialog bound to the new activity instance.
	 */
	static ProgressDialog progress;
	/**
	 * prefs holds the settings screen values; values is the "valuePref" file that holds only the
	 * last saved coordinates.
	 */
	SharedPreferences prefs, values;
	/**
	 * Reassigned over time: default prefs in onCreate, then "extraPref", then "valuePref" in
	 * save_values, so it writes to whichever file was assigned last.
	 */
	SharedPreferences.Editor editor;
	AlertDialog dialogAbout, dialogHistory, dialogChanges;	//Dialog popup for about screen
	TextView messageAbout, messageChanges;
	String app_name, app_ver, app_web, dev_name, dev_email, dev_web, dev_twitter, changelog_text, about_text;
	/**
	 * am starts empty and onClick only ever sets it, so it keeps "&AM=T" for the life of this
	 * activity once set.
	 */
	String tz, am = "";
	/**
	 * dst is in milliseconds, for example 3600000 for a one-hour shift, and stays 0 outside
	 * daylight time.
	 */
	int tzoffset, dst = 0;
	float lat, lon, alt;
	boolean gpsupdate = false;
	/**
	 * newCommon is protected so a subclass can return its own Common; it runs during field
	 * initialisation, before any subclass fields are set.
	 */
	Common common = newCommon();
	String TAG;	//Tag name for Log
	Preferences preferences = common.newPreferences();
	CountDownTimer clock;
	/**
	 * Read once at construction, so a system timezone change is seen only by a new activity.
	 */
	TimeZone timezone = TimeZone.getDefault();
	ArrayList <String> arr_sat = new ArrayList<String>();
	ArrayList <String> arr_data = new ArrayList<String>();
	ArrayList <Integer> arr_num = new ArrayList<Integer>();
	
	protected Common newCommon() {
        return new Common();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = common.getNameTAG(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With false, defaults from the XML are applied only on the first run, not over values
        // already stored.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        editor = prefs.edit();
        messageAbout = new TextView(this);
        messageChanges = new TextView(this);
        progress = new ProgressDialog(this);
        progress.setMessage("Loading...");

        // Must run before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_PROGRESS); 
        // One theme call runs before the content view exists and the other after it, so the order
        // of these three lines matters.
        common.nightMode(this, prefs, messageAbout, messageChanges);
        setContentView(R.layout.main);
        common.nightMode2(this, prefs);
        buildLayout();
        
        //Setup location manager and listener
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Created here but registered only when togglegps runs.
        locationListener = new MyLocationListener();
         
        //Start listener if pref is set to enable
        if (prefs.getBoolean("prefGps", false) == true)
        	togglegps();
        
        //Set timezone from system if preference hasn't been set yet
        if (prefs.getString("prefTz", null) == null) {
        	// Arrays.toString joins all values into one string, so this matches any value that
        	// contains the short name as a substring, not only exact entries.
        	if (Arrays.toString(getResources().getTextArray(R.array.TzValue)).contains(timezone.getDisplayName(false, TimeZone.SHORT))) {
        		//System timezone is an option so just map it to heavens-above code
        		editor.putInt("prefTz2", timezone.getRawOffset());
        		editor.putString("prefTz", timezone.getDisplayName(false, TimeZone.SHORT));
        		editor.commit();
        		Toast.makeText(this, "Timezone set to " + prefs.getString("prefTz", null), Toast.LENGTH_LONG).show();
        	} else {
        		//System timezone was not in our list of options so defaulting to GMT and toasting
        		editor.putString("prefTz", "GMT");
        		editor.commit();
        		Toast.makeText(this, "Unable to use detected timezone, using GMT.\nPlease select manually in preferences.", Toast.LENGTH_LONG).show();
        	}
        }
        
        //Set URL values for timezone
        tz = "&tz=" + prefs.getString("prefTz", null);
        if(timezone.inDaylightTime(Calendar.getInstance().getTime()))
        	dst = timezone.getDSTSavings();
        // From here on editor writes to "extraPref", not to the default preferences.
        editor = getSharedPreferences("extraPref", MODE_PRIVATE).edit();
        editor.putInt("dst", dst);
        editor.commit();
        
        //Start the clock
        clock = common.new CDClock(1000, 250, this, this, prefs.getInt("prefTz2", 0), dst).start();
        
        //Set up alerts; on failure purge the cache
        try {
			// Any exception from alert setup leads to the cache directory being cleared.
			common.newAlertBuilder().onCreate(getApplicationContext());
        } catch (Exception e) {
        	File dir = getCacheDir();
        	if (dir!= null && dir.isDirectory()) {
        		if (common.clearCache(dir)) {
        			Toast.makeText(this, "Error in alerts! Alerts & cache purged.", Toast.LENGTH_LONG).show();
            		Toast.makeText(this, "Error probably caused by version incompatibility.\nPlease contact developer if problem persists.", Toast.LENGTH_LONG).show();
        		} else {
        			Toast.makeText(this, "Error in alerts & unable to purge.\nPlease contact developer.", Toast.LENGTH_LONG).show();
        		}
        	}
        	Log.e(TAG, "Error in AlertBuilder!");
        	e.printStackTrace();
        }
        // getLastNonConfigurationInstance returns null on a fresh start and the true from
        // onRetainNonConfigurationInstance after a configuration change.
        if (getLastNonConfigurationInstance() != (Boolean) true)
    		Toast.makeText(this, "Press menu button for preferences.", Toast.LENGTH_SHORT).show();
    }
    
    //Marks a configuration change so the hint toast isn't shown again
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return true;
    }
    
    /**
     * Called from onCreate and again after the WebView is closed, because setContentView replaces
     * every view, so lookups, listeners and field values must be redone.
     */
    void buildLayout() {
    	common.ad(this, prefs);		//Load ad
		editLat = (EditText) findViewById(R.id.editLat);
        editLon = (EditText) findViewById(R.id.editLon);
        editAlt = (EditText) findViewById(R.id.editAlt);
        btnUpdGPS = (Button) findViewById(R.id.btnUpdGPS);
        btnWPass = (Button) findViewById(R.id.btnWebPass);
        btnWFlare = (Button) findViewById(R.id.btnWebFlare);
        btnLPass = (Button) findViewById(R.id.btnListPass);
        btnLFlare = (Button) findViewById(R.id.btnListFlare);
        btnAlerts = (Button) findViewById(R.id.btnAlerts);
        btnSightings = (Button) findViewById(R.id.btnSightings);

        //Setup buttons
        btnUpdGPS.setOnClickListener(this);
        btnWPass.setOnClickListener(this);
        btnWFlare.setOnClickListener(this);
        btnLPass.setOnClickListener(this);
        btnLFlare.setOnClickListener(this);
        btnAlerts.setOnClickListener(this);
        btnSightings.setOnClickListener(this);
        
        //Strings from "strings.xml"
        app_name = getString(R.string.app_name);
        app_ver = getString(R.string.app_version);
        app_web = getString(R.string.app_web);
        dev_name = getString(R.string.dev_name);
        dev_email = getString(R.string.dev_email);
        dev_web = getString(R.string.dev_web);
        dev_twitter = getString(R.string.dev_twitter);
        changelog_text = getString(R.string.changelog_text);
        about_text = getString(R.string.about_text);
        
        dialogAbout = new AlertDialog.Builder(this).create();
        dialogHistory = new AlertDialog.Builder(this).create();
        dialogChanges = new AlertDialog.Builder(this).create();
        
    	//Use a numeric keypad for input
        editLat.setRawInputType(Configuration.KEYBOARD_12KEY);
        editLon.setRawInputType(Configuration.KEYBOARD_12KEY);
        editAlt.setRawInputType(Configuration.KEYBOARD_12KEY);

        values = getSharedPreferences("valuePref", MODE_PRIVATE);
        // A value that was never saved reads as 0, so the fields show "0.0" on first launch.
        editLat.setText(Float.toString((values.getFloat("prefLat", 0))));
        editLon.setText(Float.toString((values.getFloat("prefLon", 0))));
        editAlt.setText(Float.toString((values.getFloat("prefAlt", 0))));
        
        ll = new LinearLayout(this);
		// A fresh WebView each time, because the Back handler destroys the previous one before
		// rebuilding.
		mWebView = new WebView(this);
		changeProLayout();
    }
    
    /**
     * Hides the sightings button; being protected, a subclass can override it.
     */
    protected void changeProLayout() {
    	btnSightings.setVisibility(View.GONE);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location callbacks and the clock so neither runs against the destroyed activity.
		lm.removeUpdates(locationListener);
		clock.cancel();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_night:
        	//Toggle value for night theme preference
        	editor = prefs.edit();
        	editor.putBoolean("prefNight", !prefs.getBoolean("prefNight", false));
            editor.commit();
            // Finishing and restarting makes onCreate run again, which applies the toggled theme.
            finish();
            startActivity(new Intent(this, getClass()));
        	break;
        case R.id.menu_prefs:
        	//Save values then launch the preferences class
        	grab_values();
            save_values();
            startActivity(common.intentPreferences(getBaseContext()));
            finish();
            break;
        case R.id.menu_about:
        	messageAbout.setMovementMethod(LinkMovementMethod.getInstance());
        	SpannableString s = new SpannableString(app_name + " - version " + app_ver + "\n" + app_web + "\nBy " + dev_name + "\n" + dev_email + "\n" + dev_web + "\n" + dev_twitter + "\n\n\n" + about_text);
	        // Only web URLs become spans; the movement method set above makes them clickable in
	        // the TextView.
	        Linkify.addLinks(s, Linkify.WEB_URLS);
        	messageAbout.setText(s);
        	dialogAbout.setTitle("About " + app_name);
        	dialogAbout.setIcon(R.drawable.icon);
        	dialogAbout.setView(messageAbout);
        	dialogAbout.setButton("Changelog", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				messageChanges.setMovementMethod(LinkMovementMethod.getInstance());
    				messageChanges.setText(app_name + " - version " + app_ver + "\n\n" + changelog_text);
    				dialogChanges.setTitle("Changelog");
    				dialogChanges.setIcon(R.drawable.icon);
    				dialogChanges.setView(messageChanges);
    				dialogChanges.show();
    			}
    		});
        	dialogAbout.setButton2("More apps", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			try {
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example_Dev"));
	        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			startActivity(i);
        			} catch (Exception e) {
            			Toast.makeText(Main.this, "Unable to launch Market, most likely not installed.", Toast.LENGTH_LONG).show();
            			e.printStackTrace();
            		}
        		}
        	});
			dialogAbout.show();
        	break;
        }
        
        return true;
    }
    
    public void onClick(View src) {
    	// Every button stops location updates first; the GPS button then toggles them according to
    	// gpsupdate, and another button turns a running update off with its label.
    	lm.removeUpdates(locationListener);
    	if (gpsupdate && src.getId() != R.id.btnUpdGPS)
    		togglegps();
    	grab_values();
    	save_values();
    	magfilter = prefs.getString("prefMag", null);
    	daysfilter = prefs.getString("prefDays", null);
    	//Set morning or evening passes
    	if (prefs.getString("prefPeriod", null).equals("am"))
    		am = "&AM=T";
    	// Floats are concatenated as text: lat 51.5, lon -0.12, alt 35.0 give
    	// "&lat=51.5&lng=-0.12&alt=35.0".
    	String purl = "http://heavens-above.com/allsats.asp?Mag=" + magfilter + "&lat=" + lat + "&lng=" + lon + "&alt=" + alt + tz + am;
    	String furl = "http://heavens-above.com/iridium.asp?Dur=" + daysfilter + "&lat=" + lat + "&lng=" + lon + "&alt=" + alt + tz;
    	Bundle bundle = new Bundle();
    	Intent listIntent = common.intentList(this);
    	Intent alertsIntent = common.intentAlerts(this);
		
		switch (src.getId()) {
			case R.id.btnUpdGPS:
				//Toggle GPS
				togglegps();
			break;
			case R.id.btnAlerts:
				//Open alerts in list form
				bundle.putInt("savetype", 1);
				alertsIntent.putExtras(bundle);
				startActivity(alertsIntent);
			break;
			case R.id.btnSightings:
				//Open sightings in list form
				bundle.putInt("savetype", 2);
				alertsIntent.putExtras(bundle);
				startActivity(alertsIntent);
			break;
			case R.id.btnListPass:
				//Open satellite passes in list form
				progress.show();
				bundle.putString("url", purl);
				bundle.putInt("type", 1);
				listIntent.putExtras(bundle);
				startActivity(listIntent);
	    	break;
			case R.id.btnWebPass:
				//Open satellite passes in webview form
				common.browser(this, this, mWebView, ll, purl);
			break;
			case R.id.btnListFlare:
				//Open iridium flares in list form
				progress.show();
				bundle.putString("url", furl);
				bundle.putInt("type", 2);
				listIntent.putExtras(bundle);
				startActivity(listIntent);
			break;
			case R.id.btnWebFlare:
				//Open iridium flares in webview form
				common.browser(this, this, mWebView, ll, furl);
			break;
		}
    }
    
    //Get values from edit fields and convert to floats if needed
    void grab_values() {
    	// An empty or non-numeric field becomes 0, and that 0 is what save_values then stores.
    	try {lat = Float.parseFloat(editLat.getText().toString());
    	} catch (NumberFormatException e) { lat = 0; }
    	try {lon = Float.parseFloat(editLon.getText().toString());
    	} catch (NumberFormatException e) { lon = 0; }
    	try {alt = Float.parseFloat(editAlt.getText().toString());
    	} catch (NumberFormatException e) { alt = 0; }
    }
    
    //Save values to preferences
    void save_values () {
    	// Points editor at "valuePref" so only the coordinate file is written.
    	editor = values.edit();
    	editor.putFloat("prefLat", lat);
    	editor.putFloat("prefLon", lon);
    	editor.putFloat("prefAlt", alt);
    	editor.commit();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// A repeat count of 0 ignores auto-repeat while the key is held.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
    		// ll is shown only while the WebView page replaces the main layout.
    		if (ll.isShown()) {
    			//Unless WebView has history, rebuild layout from main.xml 
        		if (mWebView.canGoBack()) {
    				//Load previous page
    				mWebView.goBack();
    			} else {
	    			ll.removeAllViews();
	    	    	// After destroy the WebView cannot be reused, so buildLayout creates a new
	    	    	// one.
	    	    	mWebView.destroy();
	    	    	setContentView(R.layout.main);
	    	    	buildLayout();
    			}
    		} else {
    			//Kill the activity
    			finish();
    			System.exit(1);
    		}
    	}
    	// Every key, including a handled Back, reports not handled, so the default key handling
    	// still runs.
    	return false;
    }
    
    //Toggle GPS/location updater
    void togglegps() {
    	if (gpsupdate) {
    		lm.removeUpdates(locationListener);
    		btnUpdGPS.setText("Get GPS Coordinates");
    	} else {
    		// Zero minimum time and distance request every GPS update; only the listener's own
    		// togglegps call limits this to one fix.
    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    		btnUpdGPS.setText("Stop GPS update");
    	}
    	// Flipped after the branch, so it always matches the label just set.
    	gpsupdate = !gpsupdate;
    }
    
    //Fills coordinates on a location fix, then stops updates
    private class MyLocationListener implements LocationListener {
    	/**
    	 * A null location changes nothing and leaves updates running.
    	 */
    	public void onLocationChanged(Location loc) {
    		if (loc != null) {
    			try {
    				// Rounded to four decimals, e.g. 40.712776 becomes 40.7128. Float.valueOf
    				// throws the NumberFormatException caught below on a value that is no number.
    				editLat.setText(Float.toString(round((float) loc.getLatitude())));
    				editLon.setText(Float.toString(round((float) loc.getLongitude())));
    				// Altitude is not rounded; a fix without altitude gives 0.0.
    				editAlt.setText(Float.toString((float) loc.getAltitude()));
    			} catch (NumberFormatException e) {
    				Toast.makeText(Main.this, "Error: Invalid GPS coordinates received.\nPlease contact developer if error persists.", Toast.LENGTH_LONG).show();
    				e.printStackTrace();
    			}
    			// gpsupdate is true at this point, so this removes updates and restores the button
    			// label after a single fix.
    			togglegps();
    		}
    	}
    	public void onProviderDisabled(String provider) {}
    	public void onProviderEnabled(String provider) {}
    	public void onStatusChanged(String provider, int status, Bundle extras) {}
    	
    	/**
    	 * DecimalFormat rounds half-even by default before the text is parsed back to a float.
    	 */
    	float round(float f) {
    		// "#.####" drops trailing zeros: 51.5 formats as "51.5", not "51.5000". US symbols keep
    		// the decimal point whatever the device's locale.
    		return Float.valueOf(new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US)).format(f));
    	}
    }
}
