/*
 * Shows saved satellite pass and flare events in two lists, either as alerts (saveType 1) or as
 * sightings (saveType 2, taken from the "savetype" extra). Long-pressing a row opens a context
 * menu. Its actions open event or satellite details through common.browser, start a countdown,
 * remove an alert and rebuild alarms through AlertBuilder, or add or remove a sighting.
 * onCreateContextMenu records the chosen row in grouptmp and its list in eventType, and the item
 * handlers read both. A clock and an optional countdown are carried across configuration changes
 * as a three-item list, and Back first unwinds the browser view before it finishes the screen.
 */
package com.seltevia.predisat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Alerts extends Activity {
	protected Common common = newCommon();
	protected String TAG;
	String appname;
	SharedPreferences prefs;
	WebView mWebView;
	LinearLayout ll;
	int saveType;
	TextView txttime;
	protected int dst, tzoffset;
	CountDownTimer clock, timr;
	protected int eventType;
	/**
	 * Edited by the add and remove sighting actions, which save it with saveType 2.
	 */
	protected ArrayList<HashMap<String, Object>> sightingList;
	/**
	 * Index into sightingList that the remove-sighting action uses in alerts mode; reset to -1
	 * whenever the context menu closes.
	 */
	protected int sDup = -1;
	ListView pLV, fLV, ctxtView;
	SimpleAdapter pAdapter, fAdapter;
	/**
	 * createList replaces these with the adapters' own backing lists, so removing from them
	 * changes what is shown.
	 */
	ArrayList<HashMap<String, Object>> pFillMaps = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> fFillMaps = new ArrayList<HashMap<String, Object>>();
	protected HashMap<String, Object> grouptmp = new HashMap<String, Object>();	
	
	protected Common newCommon() {
		return new Common();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	appname = common.getNameTAG(this);
    	TAG = appname;
    	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	tzoffset = prefs.getInt("prefTz2", 0);
    	// Window features must be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_PROGRESS);
		common.nightMode(this, prefs, null, null);
    	setContentView(R.layout.list_alert);
    	common.nightMode2(this, prefs);
    	Bundle extras = getIntent().getExtras();
        // Without extras the bundle is null and the call throws, so the screen falls back to
        // alerts.
        try {
        	saveType = extras.getInt("savetype");
        } catch (Exception e) {
        	saveType = 1;
        }
        createList(1);
        createList(2);
        common.ad(this, prefs);
        txttime = (TextView) findViewById(R.id.textTime);
    	txttime.setVisibility(TextView.GONE);
    	dst = getSharedPreferences("extraPref", MODE_PRIVATE).getInt("dst", 0);
    	clock = common.new CDClock(
    			DateUtils.SECOND_IN_MILLIS,
    			DateUtils.SECOND_IN_MILLIS / 4, 
    			this,
    			this,
    			tzoffset,
    			dst).start();
    	// Items are read in the order onRetainNonConfigurationInstance adds them: the selected
    	// row, the event type, then the countdown.
    	ArrayList<Object> tmpdata = (ArrayList<Object>) getLastNonConfigurationInstance();
    	if(tmpdata != null) {
    		grouptmp = (HashMap<String, Object>) tmpdata.get(0);
    		eventType = (Integer) tmpdata.get(1);
    		timr = (CountDownTimer) tmpdata.get(2);
    	}
    	// A countdown that was running is rebuilt for this instance with the remaining time, e.g.
    	// an event 90 s away gives 90000 ms.
    	if (timr != null)
			timr = common.new CDTimer(common.eventTime(grouptmp, eventType, tzoffset, dst) - System.currentTimeMillis(),
	    			DateUtils.SECOND_IN_MILLIS,
	    			this,
	    			txttime,
	    			String.valueOf(grouptmp.get("name"))).start();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The order of the items added here must match the reads in onCreate.
		ArrayList<Object> tmpData = new ArrayList<Object>();
		tmpData.add(grouptmp);
		tmpData.add(eventType);
		// Stops the old timers from updating this instance's views after it is replaced.
		if(timr!=null)
			timr.cancel();
		clock.cancel();
		tmpData.add(timr);
		return tmpData;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alerts, menu);
		if (saveType == 2) { //Replace any alert-only text from menus
			menu.findItem(R.id.menu_clearpass).setTitle("Clear pass sightings");
			menu.findItem(R.id.menu_clearflare).setTitle("Clear flare sightings");
		}
		menu.removeItem(R.id.menu_night);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case R.id.menu_clearpass:
    		// Clearing in place empties the list the adapter shows, and saving the empty list
    		// removes those events from storage.
    		pFillMaps.clear();
    		common.saveEvents(this, pFillMaps, 1, saveType);
    		pAdapter.notifyDataSetChanged();
    		if (saveType == 1) //don't call alert method if called from sights list
    			common.newAlertBuilder().onCreate(getApplicationContext());
    		break;
    	case R.id.menu_clearflare:
    		fFillMaps.clear();
    		common.saveEvents(this, fFillMaps, 2, saveType);
    		fAdapter.notifyDataSetChanged();
    		if (saveType == 1) //don't call alert method if called from sights list
    			common.newAlertBuilder().onCreate(getApplicationContext());
    		break;
    	case R.id.menu_night:
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("prefNight", !prefs.getBoolean("prefNight", false));
    		editor.commit();
    		finish();
    		startActivity(new Intent(this, this.getClass()));
    		break;
    	}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_menu, menu);
		ctxtView = (ListView) v;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Remembers the long-pressed row and, just below, which list it came from;
		// onContextItemSelected relies on both.
		grouptmp = (HashMap<String, Object>) ctxtView.getItemAtPosition(info.position);
		if (ctxtView == pLV)
			eventType = 1;
		else if (ctxtView == fLV)
			eventType = 2;
		// Alerts mode offers removing the alert and lets menuSighting adjust the menu; sightings
		// mode offers removing the sighting and hides the countdown.
		if (saveType == 1) {
			menu.findItem(R.id.ctxtRmAlert).setVisible(true);
			menuSighting(menu);
		} else {
			menu.findItem(R.id.ctxtRmSighting).setVisible(true);
			menu.findItem(R.id.ctxtCD).setVisible(false);
		}
	}
	
	protected void menuSighting(ContextMenu menu) {
		//do nothing here, overridden in sub-classes
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		//reinitialize sDup when menu is closed
		sDup = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean doParent = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Reloads the row from the position in the item's menu info.
		grouptmp = (HashMap<String, Object>) ctxtView.getItemAtPosition(info.position);
		switch(item.getItemId()) {
		case R.id.ctxtEventDet:
			if (eventType == 1) {
				common.browser(this, this, mWebView, ll, "http://heavens-above.com/" + grouptmp.get("passurl"));
			} else if (eventType == 2) {
				common.browser(this, this, mWebView, ll, "http://heavens-above.com/" + grouptmp.get("flareurl"));
			}
			break;
		case R.id.ctxtSatDet:
			common.browser(this, this, mWebView, ll, "http://heavens-above.com/" + grouptmp.get("saturl"));
			break;
		case R.id.ctxtCD:
			// Only one countdown should update txttime, so the previous one is stopped first.
			if (timr != null)
				timr.cancel();
			// The duration is the event time minus now, e.g. an event 5 minutes away gives 300000
			// ms.
			timr = common.new CDTimer(common.eventTime(grouptmp, eventType, tzoffset, dst) - System.currentTimeMillis(),
	    			DateUtils.SECOND_IN_MILLIS,
	    			this,
	    			txttime,
	    			String.valueOf(grouptmp.get("name"))).start();
			break;
		case R.id.ctxtRmAlert:
			if (eventType == 1) {
				// The row is removed from the adapter's backing list and saved, then all alarms
				// are rebuilt so they match the stored list.
				pFillMaps.remove(info.position);
				common.saveEvents(this, pFillMaps, eventType, 1);
				pAdapter.notifyDataSetChanged();
			} else {
				fFillMaps.remove(info.position);
				common.saveEvents(this, fFillMaps, eventType, 1);
				fAdapter.notifyDataSetChanged();
			}
			common.newAlertBuilder().onCreate(getApplicationContext());
			break;
		case R.id.ctxtAddSighting:
			/* Find the time difference between the item to add to sightings and each listed item
			 * until the first one that is not earlier. The new item is inserted before it,
			 * appended if all listed items are earlier, and skipped if the times are equal
			 * (duplicate).
			 */
			int n = 0;
			// E.g. with listed times 10:00, 10:30, 11:00 and a new 10:15, the difference is
			// positive at index 0 and negative at index 1, so n ends at 1 and the item goes in
			// before 10:30. A new 11:30 stays positive to the end and is appended; a new 10:30
			// gives zero and is not added.
			long i;
			try {
				do {
					i = common.eventTime(grouptmp, eventType, tzoffset, dst) -
						common.eventTime(sightingList.get(n), eventType, tzoffset, dst);
					n++;
				} while ((i > 0) & (n < sightingList.size()));
				n--;
				if (i > 0)
					sightingList.add(grouptmp);
				else if (i < 0) //insert before a later item, skip if duplicate/sighted already
					sightingList.add(n, grouptmp);
			} catch (Exception e) {
				// An empty list makes the first get throw, which lands here and appends the item.
				Log.i(TAG, "Sort exception, most likely first item in list.");
				e.printStackTrace();
				/* Simply add if first item in list only.
				 * It would be possible for this to get a duplicate, unlikely tho.
				 */
				sightingList.add(grouptmp); 
			}
			// Saved as sightings (saveType 2) whichever list the screen shows.
			common.saveEvents(this, sightingList, eventType, 2);
			Toast.makeText(this, "Sighting added: " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
			break;
		case R.id.ctxtRmSighting:
			if (saveType == 1) {
				// In alerts mode the sighting is taken from sightingList at sDup, not from the
				// shown row.
				sightingList.remove(sDup);
				common.saveEvents(this, sightingList, eventType, 2);
			} else {
				if (eventType == 1) {
					pFillMaps.remove(info.position);
					common.saveEvents(this, pFillMaps, eventType, 2);
					pAdapter.notifyDataSetChanged();
				} else {
					fFillMaps.remove(info.position);
					common.saveEvents(this, fFillMaps, eventType, 2);
					fAdapter.notifyDataSetChanged();
				}
			}
			Toast.makeText(this, "Sighting removed: " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
			break;
		default:
			doParent = super.onContextItemSelected(item);
		}
		return doParent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK 
	    	    && event.getRepeatCount() == 0) {
	    	// While the browser layout shows, Back steps back through the WebView history; at the
	    	// start of the history it tears the browser down and rebuilds the lists.
	    	if (ll.isShown()) {
				if(mWebView.canGoBack())
					mWebView.goBack(); //browser Back button 
				else {
					ll.removeAllViews();
					mWebView.destroy();
					setContentView(R.layout.list_alert);
					// createList also makes a new layout and WebView, which replace the destroyed
					// ones for the next browser call.
					createList(1);
					createList(2);
					common.ad(this, prefs);
					txttime = (TextView) findViewById(R.id.textTime);
				}
	    	} else {
		    	// Leaving the screen stops the clock and any countdown so they stop ticking.
		    	finish();
		    	clock.cancel();
	    		if (timr != null)
		    		timr.cancel();
	    	}
    	}
    	return false;
	}
    
    void createList(int eventType) {
    	ListView lv = null;
    	int[] to = null;
    	SimpleAdapter adapter = null;
    	ArrayList<HashMap<String, Object>> fillMaps = common.readEvents(this, eventType, saveType);
    	if (eventType == 1 ) {
    		// SimpleAdapter binds only as many keys as there are views, so only the first 11 keys,
    		// name to eaz, are shown; the URL, alert and sighted keys stay in the maps for the
    		// context menu.
    		String[] from = new String[] {"name", "mag", "stime", "salt", "saz", "mtime", "malt", "maz", "etime", "ealt", "eaz", "saturl", "passurl", "alert", "sighted"};
    		to = new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8, R.id.item9, R.id.item10, R.id.item11};
    		adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_pass, from, to);
    		lv = (ListView) findViewById(R.id.passes);
    		pFillMaps = fillMaps;
    	}
    	else if (eventType == 2 ) {
    		String[] from = new String[] {"date", "time", "mag", "alt", "dir", "dtc", "mac", "name", "flareurl", "saturl", "alert", "sighted"};
    		// Likewise only the first 8 keys, date to name, are shown.
    		to = new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8};
    		adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_flare, from, to);
    		lv = (ListView) findViewById(R.id.flares);
        	fFillMaps = fillMaps;
    	}
    	registerForContextMenu(lv);
    	lv.setAdapter(adapter);
    	if (eventType == 1) {
    		pLV = lv;
    		pAdapter = adapter;
    	} else if (eventType == 2) {
    		fLV = lv;
    		fAdapter = adapter;
    	}
    	// onCreate calls this once per list, so the layout and WebView from the second call are
    	// the ones kept.
    	ll = new LinearLayout(this);
		mWebView = new WebView(this);
    }
}
