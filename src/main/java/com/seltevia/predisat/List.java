/*
 * Shows a list of events of one of two types, read from a web page whose HTML table is cut apart
 * by string searches into one map per row and bound to grid rows by a SimpleAdapter. onCreate
 * reads the url and type from the intent. loadData then either takes the rows retained across a
 * configuration change or calls getFeed, which downloads, parses and caches the rows to a
 * serialized file, falls back to that file on failure, and then adds automatic alerts. A long
 * press on a row opens a context menu whose items show detail pages in a WebView, start a
 * countdown, or add and remove alerts and sightings kept sorted by event time and saved through
 * common. The fields grouptmp and aDup carry the chosen row and its alert index from
 * onCreateContextMenu to onContextItemSelected.
 */
package com.seltevia.predisat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class List extends Activity {
	/**
	 * Map keys and view ids are paired by position for the SimpleAdapter, which binds only as many
	 * pairs as to has ids, so the trailing keys in from are stored in each row but never shown.
	 */
	String[] from;
	int[] to;
	WebView mWebView;
	ListView lv;
	LinearLayout ll;
	/**
	 * srchstart and srchend hold the start and end text of the period that parseFeed reads from
	 * the page header.
	 */
	String url, srchstart, srchend, appname, TAG;
	/**
	 * clock drives the running clock; timr is the single countdown to a chosen row and survives
	 * recreation through onRetainNonConfigurationInstance.
	 */
	CountDownTimer clock, timr, alrt;
	Bundle bundle;
	
	/**
	 * A subclass can override newCommon to supply its own instance, since this field initializer
	 * calls it while the object is built.
	 */
	protected Common common = newCommon();
	protected Common newCommon() {
		return new Common();
	}
	SimpleAdapter adapter;
	/**
	 * Row maps shown by the list. The adapter keeps this reference, so loadData and parseFeed,
	 * which may replace it, must run before the adapter is built.
	 */
	ArrayList<HashMap<String, Object>> fillMaps = new ArrayList<HashMap<String, Object>>();
	/**
	 * tmpFillMaps holds the first download's rows while parseFeed fetches the second half;
	 * alertsList is the alert list last read through common.readEvents with kind 1.
	 */
	ArrayList<HashMap<String, Object>> tmpFillMaps, alertsList;
	/**
	 * Index in alertsList of the alert matching the selected row, or -1 for none; set by
	 * onCreateContextMenu and checkAlertExist and used by the remove-alert item.
	 */
	int aDup = -1;
	/**
	 * Index in sightingList used by the remove-sighting item, or -1; reset when the context menu
	 * closes.
	 */
	protected int sDup = -1;
	protected HashMap<String, Object> grouptmp = new HashMap<String, Object>();
	SharedPreferences prefs;
	/**
	 * tzoffset comes from preference prefTz2 and dst from the extraPref store; both go into every
	 * common.eventTime call, whose result is subtracted from System.currentTimeMillis for
	 * countdowns.
	 */
	protected int tzoffset, eventType, dst;
	protected ArrayList<HashMap<String, Object>> sightingList;
	TextView txttime;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appname = common.getNameTAG(this);
        TAG = appname;
		bundle = getIntent().getExtras();
        url = bundle.getString("url");
		eventType = bundle.getInt("type");
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        tzoffset = prefs.getInt("prefTz2", 0);
        // The progress feature must be requested before setListType calls setContentView, because
        // Android refuses window features requested after content is added.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        common.nightMode(this, prefs, null, null);
        
        setListType();
        
		common.nightMode2(this, prefs);
		
		// Type 1 rows bind eleven of sixteen keys and type 2 rows eight of thirteen; any other
		// type leaves from and to unset.
		if (eventType == 1) {
			from = new String[] {"name", "mag", "stime", "salt", "saz", "mtime", "malt", "maz", "etime", "ealt", "eaz", "saturl", "passurl", "calstart", "calend", "sighted"};
			to = new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8, R.id.item9, R.id.item10, R.id.item11};
		} else if (eventType == 2) {
			from = new String[] {"date", "time", "mag", "alt", "dir", "dtc", "mac", "name", "flareurl", "saturl", "startyear", "endyear", "sighted"};
			to = new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8};
		}
		
		// Must come before the adapter, since loadData may replace fillMaps with the retained list
		// and parseFeed may swap in a merged list.
		loadData();
		if (eventType == 1) {
			adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_pass, from, to);
		} else if (eventType == 2) {
			adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_flare, from, to);
		}
        createList();
        Main.progress.dismiss();
        
        // Gets daylight saving offset
        dst = getSharedPreferences("extraPref", MODE_PRIVATE).getInt("dst", 0);
        
        // Start countdown clock
        clock = common.new CDClock(1000, 250, this, this, tzoffset, dst).start();
        // timr is non-null here only when loadData restored it. The old timer was cancelled in
        // onRetainNonConfigurationInstance, so a new one starts for the remaining time; for
        // example, an event 90000 ms ahead gives a 90000 ms countdown with 1000 ms ticks.
        if (timr != null) {
        	// Starts countdown to selected event after activity recreation (e.g. orientation change).
        	timr = common.new CDTimer(common.eventTime(grouptmp, eventType, tzoffset, dst) - System.currentTimeMillis(), 1000, this, txttime, String.valueOf(grouptmp.get("name"))).start();
        }
	}
    
	/**
	 * The order fillMaps, grouptmp, timr must match indices 0, 1, 2 read in loadData. The timers are
	 * cancelled here so the old activity's timers stop before new ones are started after
	 * recreation.
	 */
	public Object onRetainNonConfigurationInstance() {
		// Save data and CountDownTimer on configuration change
        final ArrayList<Object> tmpData = new ArrayList<Object>();
        tmpData.add(fillMaps);
        tmpData.add(grouptmp);
        if (timr != null) {
        	timr.cancel();
        }
        // The new activity starts its own clock.
        clock.cancel();
        tmpData.add(timr);
        return tmpData;
	}
	
	/**
	 * The casts rely on the layout written by onRetainNonConfigurationInstance: rows at 0,
	 * selected row at 1, and timer at 2, which may be null.
	 */
	private void loadData() {
		// Load previous data on configuration change
        ArrayList<Object> tmpdata = (ArrayList<Object>) getLastNonConfigurationInstance();
        if (tmpdata == null) {
        	// New load of data
            getFeed();
        } else {
        	// Already loaded
            fillMaps = (ArrayList<HashMap<String, Object>>) tmpdata.get(0);
            grouptmp = (HashMap<String, Object>) tmpdata.get(1);
            timr = (CountDownTimer) tmpdata.get(2);
        }
	}
	
    /**
     * Only the first event of a held back key is handled. While the web view container is shown,
     * back walks the page history and, when none is left, destroys the WebView and rebuilds the
     * list views. Otherwise the activity finishes and stops both timers. The method returns false
     * for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	if (ll.isShown()) {
        		if (mWebView.canGoBack() == true) {
        			mWebView.goBack();
        		} else {
        			ll.removeAllViews();
        			mWebView.destroy();
        			// setContentView replaces the view tree, so createList must follow to find the
        			// new list, reattach the adapter, register the context menu and make a fresh
        			// WebView in place of the destroyed one.
        			setListType();
        			createList();
        		}
        	} else {
        		this.finish();
        		clock.cancel();
        		if (timr != null) {
        			timr.cancel();
        		}
        	}
        }
        return false;
    }
    
	/**
	 * Shows the remove item if the row is stored as an alert, or if checkAlertExist finds a stored
	 * alert with the same name within 10 seconds; otherwise it shows the add item. Opening the
	 * menu can therefore rewrite and save a stored alert.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_menu, menu);
	    // getItemAtPosition returns the very map held in fillMaps, so grouptmp shares that
	    // instance.
	    grouptmp = (HashMap<String, Object>) lv.getItemAtPosition(((AdapterContextMenuInfo) menuInfo).position);
	    // Reads the alerts afresh so the contains and index checks below see the stored list.
	    alertsList = common.readEvents(this, eventType, 1);
	    // contains and indexOf use HashMap.equals, which needs every key and value to match,
	    // including calstart and calend.
	    if (!alertsList.contains(grouptmp)) {
	    	// checkAlertExist sets aDup only on a match, so a match left by autoAlerts is cleared.
	    	aDup = -1;
	    	checkAlertExist();
	        if (aDup != -1) {
	        	// Alert exists, but not for this event
			    menu.findItem(R.id.ctxtRmAlert).setVisible(true);
	        } else {
	        	// Alert doesn't exist
			    menu.findItem(R.id.ctxtAddAlert).setVisible(true);
	        }
	    } else {
	    	// Alert exists for this event
	    	aDup = alertsList.indexOf(grouptmp);
		    menu.findItem(R.id.ctxtRmAlert).setVisible(true);
	    }
	    
	    menuSightings(menu);
	}
	
	protected void menuSightings(ContextMenu menu) {
		// Do nothing, for override in subclass
	}
	
    public void onContextMenuClosed(Menu menu) {
    	aDup = -1;
    	sDup = -1;
    }
	
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    // The row is looked up again from the item's menu info rather than relying on the grouptmp
	    // left by menu creation.
	    grouptmp = (HashMap<String, Object>) lv.getItemAtPosition(info.position);
	    int n;
	    long i;
	    
	    switch (item.getItemId()) {
	    case R.id.ctxtEventDet:
	    	if (eventType == 1) {
	    		// The link stored in the row is prefixed with the site root before common.browser
	    		// opens it in mWebView inside ll.
	    		common.browser(this, this, mWebView, ll, "http://heavens-above.com/" + grouptmp.get("passurl"));
	    	} else if (eventType == 2) {
	    		common.browser(this, this, mWebView, ll, "http://heavens-above.com/" + grouptmp.get("flareurl"));
	    	}
	        return true;
	    case R.id.ctxtSatDet:
	    	common.browser(this, this, mWebView, ll, "http://heavens-above.com/" + grouptmp.get("saturl"));
	    	return true;
	    case R.id.ctxtCD:
	    	// Only one countdown runs at a time, so the previous one is cancelled; the new
	    	// duration is the event time minus now, in milliseconds.
	    	if (timr != null) {
	    		timr.cancel();
	    	}
	    	timr = common.new CDTimer(common.eventTime(grouptmp, eventType, tzoffset, dst) - System.currentTimeMillis(), 1000, this, txttime, String.valueOf(grouptmp.get("name"))).start();
	    	return true;
	    case R.id.ctxtAddAlert:
	        // Inserts grouptmp into the alertsList read when the menu opened, at its time-ordered
	        // place, then saves the list and resets the scheduled alert.
	        sortAlerts();
	        Toast.makeText(this, "Alert added: " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
	        return true;
	    case R.id.ctxtRmAlert:
	        // remove(int) drops the entry at the aDup index found when the menu opened.
	        alertsList.remove(aDup);
	        common.saveEvents(this, alertsList, eventType, 1);
	        common.newAlertBuilder().onCreate(this.getApplicationContext()); // Force new alert to be set
	        Toast.makeText(this, "Alert removed: " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
	    	return true;
	    case R.id.ctxtAddSighting:
	    	// Inserts the row into sightingList by event time. The loop stops at the first stored
	    	// entry that is not earlier than the row. With entries at 100, 200 and 300 and the row
	    	// at 250, it stops with n at 3, n becomes 2 and the row goes in at index 2. If every
	    	// entry is earlier, i stays positive and the row is appended. If the stopping entry
	    	// has the same time, i is 0 and nothing is added.
	    	n = 0;
			try {
				do {
		    	    i = common.eventTime(grouptmp, eventType, tzoffset, dst) - common.eventTime(sightingList.get(n), eventType, tzoffset, dst);
		    	    n ++;
				} while ((i > 0) & (n < sightingList.size()));
	    	    n--;
	    	    if (i > 0) {
	    	    	sightingList.add(grouptmp);
	    	    } else if (i < 0) {
	    	    	sightingList.add(n, grouptmp);
	    	    }
			} catch (Exception e) {
				// Arises when adding the first sighting
				Log.i(TAG, "Sort exception, most likely first item in list.");
				e.printStackTrace();
				sightingList.add(grouptmp);
			}
    	    common.saveEvents(this, sightingList, eventType, 2);
    		Toast.makeText(this, "Sighting added: " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
		    return true;
	    case R.id.ctxtRmSighting:
	        sightingList.remove(sDup);
	        common.saveEvents(this, sightingList, eventType, 2);
	        Toast.makeText(this, "Sighting removed: " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
	    	return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	}
	
	/**
	 * Must run before createList, whose findViewById calls search the layout set here.
	 */
	void setListType() {
        if (eventType == 1) {
        	setContentView(R.layout.list_pass);
        } else if (eventType == 2) {
        	setContentView(R.layout.list_flare);
        }
	}
	
	/**
	 * Looks up views in the current layout, so it runs after every setListType call. It registers
	 * lv for long presses and creates a fresh ll and mWebView that common.browser later fills.
	 */
	void createList() {
        lv = (ListView) findViewById(android.R.id.list);
        common.ad(this, prefs);
		txttime = (TextView)findViewById(R.id.textTime);
		// Hidden at first; txttime is handed to each CDTimer.
		txttime.setVisibility(View.GONE);
	    registerForContextMenu(lv);
        lv.setAdapter(adapter);
        ll = new LinearLayout(this);
		mWebView = new WebView(this);
	}
	
	/**********************INTERNET FEED FUNCTIONS**********************/

    String convertStreamToString(InputStream is) throws IOException {
    	if (is != null) {
    		StringBuilder sb = new StringBuilder();
    		String line;
    		try {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    			while ((line = reader.readLine()) != null) {
    				sb.append(line).append("\n");
    			}
    		} finally {
		    	is.close();
    		}
    		return sb.toString();
    	} else {
    		return "";
    	}
    } 

	/**
	 * Serializes the current rows to file.tmp in the cache directory, for example 1.tmp for type
	 * 1. Write errors are ignored and only lose the backup.
	 */
	void saveArray(String file) {
		try {
			final ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir() + "/" + file +".tmp")));
			output.writeObject(fillMaps);
			output.close();
	    }
	    catch(IOException ex) {
	    	// do nothing
	    }
	}

    /**
     * Replaces fillMaps only when the file opens and deserializes. If the file is missing,
     * fillMaps keeps its current contents, which getFeed then tests for emptiness.
     */
    void readArray(String file) {
    	try {
    		final ObjectInputStream input = new ObjectInputStream(new FileInputStream(new File(getCacheDir() + "/" + file +".tmp")));
    		// Deserialize the List
    		try{fillMaps = (ArrayList<HashMap<String, Object>>) input.readObject();}
    		catch (ClassNotFoundException e) {e.printStackTrace();}
    		input.close();
    	}
    	catch(IOException ex) {
    		// do nothing
    	}
    }
    
    void getFeed() {
    	// A null result means the connection could not be opened or the read failed; the cache
    	// file named by the type number is then the only source.
    	String data = downloadFile(url); // Download data to variable
        if (data == null) { // Attempt loading cache
            readArray(Integer.toString(eventType));
        	if (fillMaps.isEmpty() == true) {
        		finish();
				Toast.makeText(this, "Error: No data received and no cache.", Toast.LENGTH_LONG).show();
        	} else {
				Toast.makeText(this, "No data received, loaded from cache.", Toast.LENGTH_LONG).show();
        	}
        } else { // Successful download, so parse for content
        	// saveArray runs only after parseFeed returns, so a parse that throws leaves the
        	// previous cache in place for the fallback below.
        	try{parseFeed(data);
        	    saveArray(Integer.toString(eventType)); // Backup last download to cache
        	} catch(Exception e) { // Cache needed to fill list
	        	readArray(Integer.toString(eventType));
	        	if (fillMaps.isEmpty() == true) {
	        		finish();
					Toast.makeText(this, "Error parsing received data,\nno cache to fall back to.", Toast.LENGTH_LONG).show();
	        	} else {
					Toast.makeText(this, "Error parsing received data,\nloaded from cache.", Toast.LENGTH_LONG).show();
	        	}
				Toast.makeText(this, "Please contact developer if error persists and webpage loads normally.", Toast.LENGTH_LONG).show();
            	e.printStackTrace();
        	}
        }
        // Auto alerts run on any filled list, whether it came fresh or from cache.
        if (fillMaps.isEmpty() == false) { // Don't show these toasts if error
	        Toast.makeText(this, "Touch & hold an event in the list for more stuff.", Toast.LENGTH_LONG).show();
			autoAlerts();
        }
    }
    
    /**
     * Looks through the stored alerts for one with the same name as grouptmp. On the first whose
     * time equals grouptmp's, it replaces that entry with grouptmp and saves. If the times instead
     * differ by under 10000 ms either way, for example 4000 ms, it replaces and saves the entry,
     * then resets the scheduled alert. aDup gets that entry's index; with no match nothing
     * changes.
     */
    void checkAlertExist() {
        long time1, time2;
        HashMap<String, Object> map;
        for (int i = 0; i < alertsList.size(); i++) {
        	map = alertsList.get(i);
            if (grouptmp.get("name").equals(map.get("name"))) {
                time1 = common.eventTime(grouptmp, eventType, tzoffset, dst);
                time2 = common.eventTime(map, eventType, tzoffset, dst);
                if (time1 - time2 == 0) {
                	aDup = i;
                	alertsList.set(i, grouptmp);
    		        common.saveEvents(this, alertsList, eventType, 1);
    		        Toast.makeText(this, "Alert data updated for " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
    				return;
                } else if ((time1 - time2 < 10000) & (time1 - time2 > -10000)) {
                	// Succeed if times are within 10 seconds
                	aDup = i;
                	alertsList.set(i, grouptmp);
                    common.saveEvents(this, alertsList, eventType, 1);
                    common.newAlertBuilder().onCreate(this.getApplicationContext()); // Force new alert to be set
                    Toast.makeText(this, "Alert time updated for " + grouptmp.get("name"), Toast.LENGTH_SHORT).show();
    				return;
                }
            }
        }
    }
    
    /**
     * Uses the same insertion as the sighting item. The row goes before the first alert that is
     * not earlier than it, is appended when all are earlier, and is skipped when that alert has
     * the same time. An empty list makes get throw, and the catch appends the row. The list is
     * then saved and the scheduled alert reset.
     */
    void sortAlerts() {
        // Sort alerts by event time
        int n = 0;
        long i;
		try {
			do {
	    	    i = common.eventTime(grouptmp, eventType, tzoffset, dst) - common.eventTime(alertsList.get(n), eventType, tzoffset, dst);
	    	    n ++;
			} while ((i > 0) & (n < alertsList.size()));
    	    n--;
    	    if (i > 0) {
    	    	alertsList.add(grouptmp);
    	    } else if (i < 0) {
    	    	alertsList.add(n, grouptmp);
    	    }
		} catch (Exception e) {
			// Arises when adding the first alert
			Log.i(TAG, "Sort exception, most likely first item in list.");
			e.printStackTrace();
			alertsList.add(grouptmp);
		}
        common.saveEvents(this, alertsList, eventType, 1);
        common.newAlertBuilder().onCreate(this.getApplicationContext()); // Force new alert to be set
    }
    
    /**
     * A missing or non-numeric limit makes parseDouble throw, and no alerts are added. Each row
     * within the limit goes through checkAlertExist when it is not already stored, and then
     * through sortAlerts. In the time-ordered list a stored row is not added twice, because its
     * equal time stops sortAlerts. The loop leaves grouptmp set to the last row.
     */
    void autoAlerts() {
    	// Automatically add alerts for all event brighter than or equal to mag
        Double m; // Max magnitude for auto alerts
        try {
        	if (eventType == 1) {
                m = Double.parseDouble(prefs.getString("prefPassAlertMag", null));
        	} else {
                m = Double.parseDouble(prefs.getString("prefFlareAlertMag", null));
        	}
        } catch (Exception e) {
        	return;
        }
		alertsList = common.readEvents(this, eventType, 1);
        // The size is taken before the loop, so the toast counts only entries added, not ones
        // replaced.
        int i = alertsList.size();
        for (int l = 0; l < fillMaps.size(); l++) {
            grouptmp = fillMaps.get(l);
        	
        	double mag;
        	try {
        		mag = Double.parseDouble(String.valueOf(grouptmp.get("mag")));
        	} catch (NumberFormatException e) {
        		continue; // A magnitude that is no number gets no auto alert
        	}
        	// A smaller magnitude passes, so a limit of 2.0 takes a row of 1.5 and skips one of
        	// 2.5.
        	if (mag <= m) {
    			if (!alertsList.contains(grouptmp)) {
    				checkAlertExist();
    			}
                sortAlerts();
        	}
        }
    	i = alertsList.size() - i;
    	if (i > 0) {
	    	Toast.makeText(this, "Alerts automatically created for " + i + " events of magnitude " + m + " or brighter.", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Returns null if the connection cannot be opened or reading fails. Otherwise it returns the
     * whole body, decoded at once, with CRLF turned into LF.
     */
    String downloadFile(String url) {
        String strdata = null;
        ByteArrayOutputStream strbuff = new ByteArrayOutputStream();
     
        // Open a connection to that URL.
        InputStream input;
		try {
			URL url2 = new URL(url);
	        input = new BufferedInputStream(url2.openStream());
		} catch (Exception e1) {
			return strdata;
		}
     
        try {
	        // Copies the body in 1024-byte chunks. toString then decodes all bytes at once with
	        // the platform default charset, so a multi-byte character split across chunks stays
	        // whole.
	        byte[] data = new byte[1024];
	        int count;
			while ((count = input.read(data)) != -1) {
			    strbuff.write(data, 0, count);
			}
			strdata = strbuff.toString();
			// For data accuracy regardless of OS (especially in Windows)
			strdata = strdata.replaceAll("\r\n", "\n"); // Use Unix line separators
			input.close();
			return strdata;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				input.close();
			} catch (IOException e2) {}
		}
		return strdata;
    }
    
    /**
     * Cuts the page apart with indexOf and substring. First it drops HTML comments made of the
     * listed characters, and all newlines and tabs, so each search sees one unbroken line.
     */
    void parseFeed(String data) {
        String s = data.replaceAll("(<!--[\\s_=\"\\-;/:a-zA-Z0-9_]+//-->)|(\n)+|(\t)+", ""), s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15;
        int tmp, tmp2;
        HashMap<String, Object> map;
        boolean btmp;
        Date prstmp = null;
    	Calendar calstart, calend;
		
		// The Start label appears with or without a space before its closing tag; 16 and 15 are
		// the lengths of the two markers, so s1 begins at the start value.
		tmp = s.indexOf("Start: </td><td>");
		if (tmp == -1) {
			s1 = s.substring(s.indexOf("Start:</td><td>") + 15, s.length());
		} else {
	    	s1 = s.substring(tmp + 16, s.length());
		}
		srchstart = s1.substring(0, s1.indexOf("</td></tr>"));
        // For type 2, the first comma and the whitespace after it become one space before the
        // offsets below are applied.
        if (eventType == 2) {srchstart = srchstart.replaceFirst(",\\s+", " ");}
        try {
        	// The offsets expect "HH:mm, dd MMMM, yyyy". The month name, in English as on the site,
        	// runs from five characters past the first comma up to the last comma.
        	prstmp = new SimpleDateFormat("MMMM", Locale.ENGLISH).parse(srchstart.substring(srchstart.indexOf(",") + 5, srchstart.lastIndexOf(",")));
        } catch (Exception e) {
        	Log.e(TAG, "Error parsing start month: " + srchstart.substring(srchstart.indexOf(",") + 5, srchstart.lastIndexOf(",")));
        	e.printStackTrace();
        }
        // The period start is kept in GMT with seconds and milliseconds zeroed. The month comes
        // from the parsed Date formatted as two digits and lowered by one, since Calendar months
        // start at 0; for example, March gives 03 and then 2.
        calstart = Calendar.getInstance();
    	calstart.setTimeZone(TimeZone.getTimeZone("GMT"));
        calstart.set(
        		Integer.parseInt(srchstart.substring(srchstart.lastIndexOf(",") + 2, srchstart.length())),
        		Integer.parseInt(new SimpleDateFormat("MM").format(prstmp)) - 1,
        		Integer.parseInt(srchstart.substring(srchstart.indexOf(",") + 2, srchstart.indexOf(",") + 4)),
           		Integer.parseInt(srchstart.substring(0,2)), Integer.parseInt(srchstart.substring(3,5)),
        		0);
   		calstart.set(Calendar.MILLISECOND, 0);
   		
		// End is searched for only after the start value; 14 and 13 are the marker lengths with
		// and without the space.
		tmp = s1.indexOf("End: </td><td>");
		if (tmp == -1) {
			s2 = s1.substring(s1.indexOf("End:</td><td>") + 13, s1.length());
		} else {
			s2 = s1.substring(tmp + 14, s1.length());
		}
		srchend = s2.substring(0, s2.indexOf("</td></tr>"));
        if (eventType == 2) {srchend = srchend.replaceFirst(",\\s+", " ");}
        try {
        	prstmp = new SimpleDateFormat("MMMM", Locale.ENGLISH).parse(srchend.substring(srchend.indexOf(",") + 5, srchend.lastIndexOf(",")));
    	} catch (Exception e) {
    		Log.e(TAG, "Error parsing end month: " + srchend.substring(srchend.indexOf(",") + 5, srchend.lastIndexOf(",")));
    		e.printStackTrace();
	    }
   		calend = Calendar.getInstance();
    	calend.setTimeZone(TimeZone.getTimeZone("GMT"));
   		calend.set(
				Integer.parseInt(srchend.substring(srchend.lastIndexOf(",") + 2, srchend.length())),
				Integer.parseInt(new SimpleDateFormat("MM").format(prstmp)) - 1,
				Integer.parseInt(srchend.substring(srchend.indexOf(",") + 2, srchend.indexOf(",") + 4)),
				Integer.parseInt(srchend.substring(0,2)), Integer.parseInt(srchend.substring(3,5)),
				0);
   		calend.set(Calendar.MILLISECOND, 0);
		
	    // Each pass reads one table row. Every cell value is the text between the first > and the
	    // next </td>, and the remainder then starts past that </td>, which is 5 characters. Both
	    // period calendars are stored in every row.
	    if (eventType == 1) {
			try {
	    		do {
		    		map = new HashMap<String, Object>();
		    		map.put("calstart", calstart);
		    		map.put("calend", calend);

		    		// Satellite
		    		s3 = s2.substring(s2.indexOf("\"satinfo") + 1,s2.length());
		    		tmp = s3.indexOf("\">");
		    		map.put("saturl", s3.substring(0, tmp));
		    		s4 = s3.substring(tmp + 2, s3.length());
		    		tmp = s4.indexOf("</a></td>");
		    		map.put("name", s4.substring(0, tmp));
		    		
		    		// Mag
		    		s5 = s4.substring(tmp + 9, s4.length());
		    		tmp = s5.indexOf(">");
		    		tmp2 = s5.indexOf("</td>");
		    		map.put("mag", s5.substring(tmp + 1, tmp2));
		    		
		    		// Start
		    		s6 = s5.substring(tmp2 + 5, s5.length());
		    		tmp = s6.indexOf(">");
		    		tmp2 = s6.indexOf("</td>");
		    		map.put("stime", s6.substring(tmp + 1, tmp2));
		    		s7 = s6.substring(tmp2 + 5, s6.length());
		    		tmp = s7.indexOf(">");
		    		tmp2 = s7.indexOf("</td>");
		    		// The HTML degree entity becomes a real degree sign.
		    		map.put("salt", s7.substring(tmp + 1, tmp2).replace("&#176;", "\u00b0"));
		    		s8 = s7.substring(tmp2 + 5, s7.length());
		    		tmp = s8.indexOf(">");
		    		tmp2 = s8.indexOf("</td>");
		    		// REPLACE ALL WHITESPACE WITHOUT SPACE
		    		map.put("saz", s8.substring(tmp + 1, tmp2).replaceAll("\\s+", ""));
		    		
		    		// Middle
		    		s9 = s8.substring(tmp2 + 5, s8.length());
		    		// The middle time cell is a link: passurl is the href between the first quote
		    		// and the closing quote-bracket, and mtime is the link text.
		    		tmp = s9.indexOf("\"");
		    		tmp2 = s9.indexOf("\">");
		    		map.put("passurl", s9.substring(tmp + 1, tmp2));
		    		s10 = s9.substring(tmp2 + 2, s9.length());
		    		tmp2 = s10.indexOf("</a></td>");
		    		map.put("mtime", s10.substring(0, tmp2));
		    		s11 = s10.substring(tmp2 + 9, s10.length());
		    		tmp = s11.indexOf(">");
		    		tmp2 = s11.indexOf("</td>");
		    		map.put("malt", s11.substring(tmp + 1, tmp2).replace("&#176;", "\u00b0"));
		    		s12 = s11.substring(tmp2 + 5, s11.length());
		    		tmp = s12.indexOf(">");
		    		tmp2 = s12.indexOf("</td>");
		    		map.put("maz", s12.substring(tmp + 1, tmp2).replaceAll("\\s+", ""));
		    		
		    		// End
		    		s13 = s12.substring(tmp2 + 5, s12.length());
		    		tmp = s13.indexOf(">");
		    		tmp2 = s13.indexOf("</td>");
		    		map.put("etime", s13.substring(tmp + 1, tmp2));
		    		s14 = s13.substring(tmp2 + 5, s13.length());
		    		tmp = s14.indexOf(">");
		    		tmp2 = s14.indexOf("</td>");
		    		map.put("ealt", s14.substring(tmp + 1, tmp2).replace("&#176;", "\u00b0"));
		    		s15 = s14.substring(tmp2 + 5, s14.length());
		    		tmp = s15.indexOf(">");
		    		tmp2 = s15.indexOf("</td>");
					map.put("eaz", s15.substring(tmp + 1, tmp2).replaceAll("\\s+", ""));
		    		// 10 is the length of </td></tr>, so the next pass starts at the next row or
		    		// at the table end tested below.
		    		s2 = s15.substring(tmp2 + 10, s15.length());
		    		
		    		fillMaps.add(map);
	    		} while (!s2.startsWith("</table>"));
			} catch (Exception e) {
				// A missing marker makes indexOf return -1 and a substring call throw; the loop
				// then ends, keeping the rows already added.
				e.printStackTrace();
			}
    		// With the all period, a second download of the same page with the flag appended is
    		// parsed by a recursive call into an emptied fillMaps, while tmpFillMaps keeps the
    		// first rows. The flag stays on url, so the recursive call takes the merge branch.
    		if ((prefs.getString("prefPeriod", null).equals("all")) & (!url.contains("&AM=T"))) {
    			url += "&AM=T"; // Add morning flag to loaded feed
    			tmpFillMaps = new ArrayList<HashMap<String, Object>>(fillMaps);
    			fillMaps.clear();
    			parseFeed(downloadFile(url));
    		} else if ((prefs.getString("prefPeriod", null).equals("all")) & (url.contains("&AM=T"))) {
    			try {
    				btmp = ((Calendar) tmpFillMaps.get(0).get("calstart")).after((Calendar) fillMaps.get(0).get("calstart"));
    			} catch (Exception e) {
    				e.printStackTrace();
    				btmp = false;
    			}
    			if (btmp) {
    				fillMaps.addAll(tmpFillMaps);
    			} else {
    				tmpFillMaps.addAll(fillMaps);
    				fillMaps = tmpFillMaps;
    			}
    		}
		} else if (eventType == 2) {
			try {
	    		do {
		    		map = new HashMap<String, Object>();
		    		
		    		// Type 2 rows carry only the start and end years of the period, stored as
		    		// Integers taken from the calendars.
		    		map.put("startyear", calstart.get(Calendar.YEAR));
		    		map.put("endyear", calend.get(Calendar.YEAR));
		    		
		    		// Date
		    		tmp = s2.indexOf("</TH></tr><tr><td>");
					if (tmp == -1) {
		    			s3 = s2.substring(s2.indexOf("</tr><tr><td>") + 13, s2.length());
		    		} else {
		    			s3 = s2.substring(tmp + 18, s2.length());
		    		}
		    		tmp = s3.indexOf("</td>");
		    		map.put("date", s3.substring(0, tmp));
		    		
		    		// Time
		    		s4 = s3.substring(tmp + 5, s3.length());
		    		tmp = s4.indexOf("\"");
		    		tmp2 = s4.indexOf("\">");
		    		map.put("flareurl", s4.substring(tmp + 1, tmp2));
		    		s5 = s4.substring(tmp2 + 2, s4.length());
		    		tmp2 = s5.indexOf("</a></td>");
		    		map.put("time", s5.substring(0, tmp2));
		    		
		    		// Mag
		    		s6 = s5.substring(tmp2 + 9, s5.length());
		    		tmp = s6.indexOf(">");
		    		tmp2 = s6.indexOf("</td>");
		    		map.put("mag", s6.substring(tmp + 1, tmp2));
		    		
		    		// Alt
		    		s7 = s6.substring(tmp2 + 5, s6.length());
		    		tmp = s7.indexOf(">");
		    		tmp2 = s7.indexOf("</td>");
		    		map.put("alt", s7.substring(tmp + 1, tmp2).replace("&#176;", "\u00b0"));
		    		
		    		// Dir
		    		s8 = s7.substring(tmp2 + 5, s7.length());
		    		tmp = s8.indexOf(">");
		    		tmp2 = s8.indexOf("</td>");
		    		// REPLACE ALL WHITESPACE PLUS )
		    		map.put("dir", s8.substring(tmp + 1, tmp2).replaceAll("[\\s]+\\)", ")").replace("&#176;", "\u00b0"));

		    		// DzT
		    		s9 = s8.substring(tmp2 + 5, s8.length());
		    		tmp = s9.indexOf(">");
		    		tmp2 = s9.indexOf("</td>");
		    		map.put("dtc", s9.substring(tmp + 1, tmp2));

		    		// MacT
		    		s10 = s9.substring(tmp2 + 5, s9.length());
		    		tmp = s10.indexOf(">");
		    		tmp2 = s10.indexOf("</td>");
		    		map.put("mac", s10.substring(tmp + 1, tmp2));
		    		
		    		// Name
		    		s11 = s10.substring(tmp2 + 5, s10.length());
		    		tmp = s11.indexOf("\"");
		    		tmp2 = s11.indexOf("\">");
		    		map.put("saturl", s11.substring(tmp + 1, tmp2));
		    		s12 = s11.substring(tmp2 + 2, s11.length());
		    		tmp2 = s12.indexOf("</a></td>");
		    		map.put("name", s12.substring(0, tmp2));
		    		
		    		// End
		    		s2 = s12.substring(tmp2 + 9, s12.length());
		    		
		    		fillMaps.add(map);
	    		} while (!s2.startsWith("</tr></table>"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
