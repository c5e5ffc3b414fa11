/*
 * Main screen where the observer's latitude, longitude and altitude are entered, filled from GPS
 * and network location, and stored in the "valuePref" preferences. Each button press first saves
 * the fields, then opens the pass or flare list, saved alerts or sightings, or a heavens-above
 * page with the coordinates. Location state lives in statics that are created on the first
 * onCreate of the process and reused by later instances. onResume therefore depends on lm already
 * being set. Night mode tints views red, both in the layout and in views inflated later for the
 * about dialog.
 */
package com.seltevia.predisatlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

/**
 * Main activity of Predisat. Handles location manipulation.
 */

public class Main extends Activity implements View.OnClickListener {
	/**
	 * Created through newCommon before super.onCreate so a subclass can supply its own Common.
	 */
	protected Common common;
	/**
	 * Preference file holding the last saved coordinates. It is reassigned in buildLayout and
	 * written by saveCoords.
	 */
	static SharedPreferences values;
	/**
	 * These statics outlive the activity and are shared by every instance in the process. The
	 * EditText fields and the location button are reassigned in each buildLayout, so the listener
	 * writes to the newest screen.
	 */
	private static boolean initialStart = true, isUpdatingLoc = false;
	/**
	 * Set only on the first onCreate of the process. onResume and toggleUpdateLoc use it without a
	 * null check.
	 */
	private static LocationManager lm;
	private static LocationListener locationListener;
	/**
	 * Guards overrideViews because an inflater accepts a factory only once. The flag is per
	 * instance, so a recreated activity installs the factory again.
	 */
	private boolean isOverridingViews = false;
	private static Button btnUpdateLoc;
	private Button btnHA, btnLPass, btnLFlare, btnAlerts, btnSightings;
	private static EditText editLat, editLon, editAlt;
	/**
	 * Filled by saveCoords and used to build the heavens-above query.
	 */
	private float lat, lon, alt;
	private String appName, appVer, appWeb, devName, devEmail, devWeb, devTwitter, aboutText;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        common = newCommon();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Passing true re-reads the XML defaults on every start, filling any preference that has
        // no value yet without overwriting saved ones.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        // Passing null tints the whole layoutMain tree when night mode is on.
        setViewColors(null);
        
        // buildLayout must run before the first-start block because toggleUpdateLoc writes to
        // btnUpdateLoc.
        buildLayout();
	    if (initialStart) {
	    	// Executes on initial start
	    	initialStart = false; // Set to false so it's not called again while the process lives
	        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        locationListener = new ListenLocation();
	        // With the GPS preference on, location updates start automatically on the first launch
	        // of the process.
	        if (Common.prefs.getBoolean(getString(R.string.key_prefGps), false))
	        	toggleUpdateLoc();
	        // Pre-load list data in the background
	        new Thread(new Runnable() {
				public void run() {
					List.loadCache(false);
					ListSaved.loadData(false);
				}
	        }).start();
	        // Called only once per process, like the list preloading above.
	        common.newAlertBuilder(); // Load alerts
	    }
	    if (Common.prefs.getBoolean(getString(R.string.key_prefTTS), false)) {
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	} else {
    		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    	}
    }
    
    protected Common newCommon() {
    	return new Common(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Uses the non-short-circuit | so both providers are queried. The button is enabled if
    	// either one is on. With neither, any running updates are stopped.
    	if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) | lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        	// Enable "Get Coordinates" button if GPS or network location provider is available
        	btnUpdateLoc.setEnabled(true);
        	if (isUpdatingLoc) {
        		btnUpdateLoc.setText(R.string.stop_loc_update);
        	} else {
        		btnUpdateLoc.setText(R.string.get_coords);
        	}
        } else {
        	// Disable "Get Coordinates" button if no GPS or network location provider is available
        	btnUpdateLoc.setEnabled(false);
        	btnUpdateLoc.setText(R.string.loc_disabled);
        	toggleUpdateLoc(false);
        }
    }
    
    /**
     * Leaving with Back ends the location updates; a restart through finish keeps them.
     */
    @Override
    public void onBackPressed() {
    	toggleUpdateLoc(false);
    	super.onBackPressed();
    }
    
    @Override
    public void finish() {
        // Fields are saved and the database closed on every finish, including the restart done by
        // the night-mode menu item.
        saveCoords();
    	Database.closeDb();
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Debug.d("Main.onActivityResult - requestCode: " + requestCode + " - resultCode: " + resultCode);
		// Every activity this class starts for a result uses request code 1, so only non-cancelled
		// results from them reach applyPreferencesResult.
		if ((resultCode != Activity.RESULT_CANCELED)
				& (requestCode == 1)) {
			common.applyPreferencesResult(resultCode);
		}
    }
    
    private void buildLayout() {
    	// The static field and button references are replaced here, so a listener kept from an
    	// older instance writes to this screen.
    	editLat = (EditText) findViewById(R.id.editLat);
        editLon = (EditText) findViewById(R.id.editLon);
        editAlt = (EditText) findViewById(R.id.editAlt);
        btnUpdateLoc = (Button) findViewById(R.id.btnUpdateLoc);
        btnHA = (Button) findViewById(R.id.btnHA);
        btnLPass = (Button) findViewById(R.id.btnListPass);
        btnLFlare = (Button) findViewById(R.id.btnListFlare);
        btnAlerts = (Button) findViewById(R.id.btnAlerts);
        btnSightings = (Button) findViewById(R.id.btnSightings);
        btnUpdateLoc.setOnClickListener(this);
        btnHA.setOnClickListener(this);
        btnLPass.setOnClickListener(this);
        btnLFlare.setOnClickListener(this);
        btnAlerts.setOnClickListener(this);
    	btnSightings.setOnClickListener(this);
        appName = getString(R.string.app_name);
        appVer = getString(R.string.app_version);
        appWeb = getString(R.string.app_web);
        devName = getString(R.string.dev_name);
        devEmail = getString(R.string.dev_email);
        devWeb = getString(R.string.dev_web);
        devTwitter = getString(R.string.dev_twitter);
    	aboutText = getString(R.string.about_text);
    	// Read saved lat/lon then show on main screen
    	values = getSharedPreferences("valuePref", MODE_PRIVATE);
    	// Missing values read as 0, which Float.toString shows as "0.0".
    	editLat.setText(Float.toString(values.getFloat("prefLat", 0)));
    	editLon.setText(Float.toString(values.getFloat("prefLon", 0)));
    	editAlt.setText(Float.toString(values.getFloat("prefAlt", 0)));
    	// Runs after the fields are filled, so the ads set-up sees the finished layout.
    	changeProLayout();
    }
    
    /**
     * Receives fixes from both providers, writes them into the static fields and saves them at
     * once.
     */
    private class ListenLocation implements LocationListener {
    	private final DecimalFormat df = new DecimalFormat("#.####");
    	
		@Override
		public void onLocationChanged(Location loc) {
			Debug.d("Main$ListenLocation.onLocationChanged - Prvd: " + loc.getProvider() + " - Lat: " + loc.getLatitude() + " - Lon: " + loc.getLongitude() + " - Alt: " + loc.getAltitude());
			if (loc != null) {
				// "#.####" keeps at most four decimals, for example 48.85661 becomes 48.8566. Some
				// locales format it as "48,8566", and replacing the comma keeps Float.parseFloat
				// in saveCoords able to read it.
				editLat.setText(df.format(loc.getLatitude()).replace(",", "."));
				editLon.setText(df.format(loc.getLongitude()).replace(",", "."));
				editAlt.setText(df.format(loc.getAltitude()).replace(",", "."));
				boolean gpsFix = loc.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER);
				// Updates stop after a GPS fix, or after any fix when GPS is off. A network fix
				// while GPS is on is shown but updates continue, waiting for GPS.
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) | gpsFix)
					toggleUpdateLoc();
				saveCoords();
				Toast.makeText(Main.this, getString(R.string.coords_rcvd_from_s1, loc.getProvider().toUpperCase()), Toast.LENGTH_LONG).show();
			}
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
    
    /**
     * Non-pro builds hide the sightings button and hand ad set-up to AdHandler.
     */
    protected void changeProLayout() {
    	if(!Common.isPro()) {
    		// Remove pro only features
    		btnSightings.setVisibility(View.GONE);
    		AdHandler.init(this);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.menu_about) {
    		// Installs the night-mode factory before the dialog is built so its title, buttons and
    		// images are tinted as they are inflated.
    		overrideViews();
    		// Set up about text
    	    TextView messageAbout = new TextView(this);
    	    SpannableString s = new SpannableString(appName + " - version " + appVer + "\n" + appWeb + "\nBy " + devName + "\n" + devEmail + "\n" + devWeb + "\n" + devTwitter + "\n\n\n" + aboutText);
    	    messageAbout.setText(s);
    	    // Set up about dialog
    	    AlertDialog.Builder dialogAbout = new AlertDialog.Builder(this);
    	    dialogAbout.setTitle(getString(R.string.about) + " " + appName);
    	    Drawable icon = getResources().getDrawable(R.drawable.icon);
    	    // The icon is multiplied by red only in night mode, matching the rest of the screen.
    	    if (Common.prefs.getBoolean(getString(R.string.key_prefNight), false)) {
    	    	icon.setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);
    	    }
    	    dialogAbout.setIcon(icon);
    	    ScrollView sv = new ScrollView(this);
    	    sv.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
    	    sv.addView(messageAbout);
    	    dialogAbout.setView(sv);
    	    dialogAbout.setNeutralButton(R.string.more_apps, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				// Any failure to start the store intent, such as no app handling market URIs,
    				// ends in a toast instead of a crash.
    				try {
    	    	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example_Dev"));
    	    	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    	    startActivity(i);
    	    	    } catch (Exception e) {
    	    	    	Toast.makeText(Main.this, R.string.no_market, Toast.LENGTH_LONG).show();
    	    	    	e.printStackTrace();
    	    	    }
    			}
    	    });
    	    dialogAbout.show();
        } else if (item.getItemId() == R.id.menu_prefs) {
    		Intent prefs = common.intentPreferences();
    		// Request code 1 sends the result to onActivityResult, which applies the changed
    		// preferences.
    		startActivityForResult(prefs, 1);
    	} else if (item.getItemId() == R.id.menu_night) {
    		// Flips the night-mode preference, then restarts this activity so buildLayout and
    		// setViewColors run with the new value.
    		Common.prefs.edit().putBoolean(getString(R.string.key_prefNight), !Common.prefs.getBoolean(getString(R.string.key_prefNight), false)).commit();
    		finish();
    		startActivity(getIntent());
    	}
    	return true;
    }
    
	@Override
	public void onClick(View src) {
		// Stop updating location when any other button is pressed
		if (src.getId() != R.id.btnUpdateLoc && isUpdatingLoc)
			toggleUpdateLoc();
		// Saving first refreshes lat, lon and alt. For example, 51.5, -0.12 and 20 give
		// "?lat=51.5&lng=-0.12&alt=20.0&tz=" followed by the stored time zone.
		saveCoords();
		// Both intents are built on every click, though at most one of them is used.
		Intent listIntent = common.intentList();
		Intent savedIntent = common.intentListSaved();
		if (src.getId() == R.id.btnUpdateLoc) {
			// This runs after the check above, so a press here toggles the updates exactly once.
			toggleUpdateLoc();
		} else if (src.getId() == R.id.btnHA) {
			common.browser("?lat=" + lat + "&lng=" + lon + "&alt=" + alt + "&tz=" + Common.prefs.getString(getString(R.string.key_prefTz), null));
		} else if (src.getId() == R.id.btnListPass) {
			listIntent.putExtra("type", Event.Type.PASS);
			startActivityForResult(listIntent, 1);
		} else if (src.getId() == R.id.btnListFlare) {
			listIntent.putExtra("type", Event.Type.FLARE);
			startActivityForResult(listIntent, 1);
		} else if (src.getId() == R.id.btnAlerts) {
			savedIntent.putExtra("savetype", Common.SaveType.ALERT);
			startActivityForResult(savedIntent, 1);
		} else if (src.getId() == R.id.btnSightings) {
			savedIntent.putExtra("savetype", Common.SaveType.SIGHT);
			startActivityForResult(savedIntent, 1);
		}
	}
	
	/**
	 * Any field that does not parse, for example "abc" or empty text, is saved as 0 and an error
	 * is logged.
	 */
	private void saveCoords() {
		// Get entered coordinates and convert from String to float
		try {
			lat = Float.parseFloat(editLat.getText().toString());
		} catch (NumberFormatException e) {
			Debug.e("Main.saveCoords - NumberFormatException in latitude! - Source string: " + editLat.getText().toString());
			lat = 0f;
		}
		try {
			lon = Float.parseFloat(editLon.getText().toString());
		} catch (NumberFormatException e) {
			Debug.e("Main.saveCoords - NumberFormatException in longitude! - Source string: " + editLon.getText().toString());
			lon = 0f;
		}
		try {
			alt = Float.parseFloat(editAlt.getText().toString());
		} catch (NumberFormatException e) {
			Debug.e("Main.saveCoords - NumberFormatException in altitude! - Source string: " + editAlt.getText().toString());
			alt = 0f;
		}
		// commit writes synchronously, so the values are stored before any activity started next
		// reads them.
		values.edit().putFloat("prefLat", lat).putFloat("prefLon", lon).putFloat("prefAlt", alt).commit();
	}
	
	/**
	 * Starts or stops updates from both providers, with no minimum time or distance between fixes.
	 */
	private void toggleUpdateLoc() {
		if (isUpdatingLoc) {
			Debug.d("Main.toggleUpdateLoc - Disable location update");
			lm.removeUpdates(locationListener);
			btnUpdateLoc.setText(R.string.get_coords);
		} else {
			try {
				Debug.d("Main.toggleUpdateLoc - Enable location update");
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			} catch (IllegalArgumentException e) {
				Debug.d("Main.toggleUpdateLoc - Location update error!");
				e.printStackTrace();
				// Show error toast when there is a problem enabling location updates
				Toast.makeText(this, R.string.loc_error, Toast.LENGTH_LONG).show();
				lm.removeUpdates(locationListener);
				return;
			}
			btnUpdateLoc.setText(R.string.stop_loc_update);
		}
		// The flag flips only after a successful start or a stop, keeping it in step with the
		// button text.
		isUpdatingLoc = !isUpdatingLoc;
	}
	
	/**
	 * Brings updates to the requested state and does nothing if they are already in it.
	 */
	private void toggleUpdateLoc(boolean doUpdate) {
		if (!doUpdate & isUpdatingLoc) {
			toggleUpdateLoc();
		} else if (!isUpdatingLoc & doUpdate) {
			toggleUpdateLoc();
		}
	}

	/**
	 * Applies night-mode tint to a view, recursing through groups. Groups themselves are not
	 * tinted, only their leaf views.
	 */
	private void setViewColors(View v) {
		// Default to LinearLayout containing everything
    	if (v == null) {
    		v = findViewById(R.id.layoutMain);
    	}
    	String id;
    	try {
    		// A view with no resource id throws NotFoundException, so it gets a placeholder name
    		// that matches none of the checks below.
    		id = getResources().getResourceEntryName(v.getId());
    	} catch(Resources.NotFoundException e) {
    		id = "Unnamed view";
    	}
    	// In night mode, tint button and text field backgrounds, a few image drawables, and the dialog title
    	if (Common.prefs.getBoolean(getString(R.string.key_prefNight), false)) {
    		if (v instanceof ViewGroup) {
    			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
    				setViewColors(((ViewGroup) v).getChildAt(i));
    			}
    			return;
    		} else if (v instanceof Button | v instanceof EditText) {
    			// Button and EditText backgrounds are multiplied by red instead of replaced, so
    			// their shapes and states stay.
    			v.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    		} else if (id.contentEquals("icon") | id.contentEquals("titleDivider")) {
    			((ImageView) v).getDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);
    		} else if (id.contentEquals("alertTitle")) {
    			((TextView) v).setTextColor(Color.RED);
    		}
    	}
    }
	
	/**
	 * Installs the factory only once and only in night mode. It intercepts DialogTitle, Button and
	 * ImageView creation and tints each one on the next message-loop pass. Returning null for any
	 * other name, or on a creation error, lets the inflater create the view its default way.
	 */
	private void overrideViews() {
		boolean isNightMode = Common.prefs.getBoolean(getString(R.string.key_prefNight), false);
		if (isOverridingViews | !isNightMode)
			return;
		isOverridingViews = true;
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				try {
					if (name.equals("com.android.internal.widget.DialogTitle")) {
						// DialogTitle is given as a full class name, so no package prefix is
						// passed, while the widgets below need "android.widget.".
						final TextView view = (TextView) getLayoutInflater().createView(name, null, attrs);
						new Handler().post(new Runnable() {
							public void run() {
								// Apply colors after inflation has finished
								setViewColors(view);
							}
						});
						return view;
					} else if (name.equals("Button")) {
						final Button view = (Button) getLayoutInflater().createView(name, "android.widget.", attrs);
						new Handler().post(new Runnable() {
							public void run() {
								// Apply colors after inflation has finished
								setViewColors(view);
							}
						});
						return view;
					} else if (name.equals("ImageView")) {
						final ImageView view = (ImageView) getLayoutInflater().createView(name, "android.widget.", attrs);
						new Handler().post(new Runnable() {
							public void run() {
								setViewColors(view);
							}
						});
						return view;
					}
				} catch (InflateException e) {
					return null;
				} catch (ClassNotFoundException e) {
					return null;
				}
				return null;
			}
		});
	}
}
