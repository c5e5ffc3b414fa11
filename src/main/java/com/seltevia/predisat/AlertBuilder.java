/*
 * Rebuilds every scheduled event alarm from scratch. onCreate must run first: it loads preferences
 * and services, cancels the pending intents left by the last run and reads the saved pass and
 * flare events. readAlertPref then parses the lead time and, if it is valid, schedules one alarm
 * per event. The counter n hands out consecutive request codes and is stored as piNum, which tells
 * the next run which codes to cancel.
 */
package com.seltevia.predisat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertBuilder {
	Common common = newCommon();
	protected String TAG;
	protected Context context;
	int dst, tzoffset;
	protected int n;
	SharedPreferences prefs, extras;
	protected SharedPreferences.Editor editor;
	AlarmManager am;
	Intent intent;
	ArrayList<HashMap<String, Object>> passMaps = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> flareMaps = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> event = new HashMap<String, Object>();
	public static int alertTime;
	protected String prefAlert;
	
	protected Common newCommon() {
		return new Common();
	}
	
	void onCreate(Context context) {
		this.context = context;
		TAG = common.getNameTAG(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		extras = context.getSharedPreferences("extraPref", Context.MODE_PRIVATE);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent = common.intentAlarmReceiver(context);
		// Must come after extras and intent are assigned, because cancelAlerts uses both.
		cancelAlerts();
		dst = extras.getInt("dst", 0);
		tzoffset = prefs.getInt("prefTz2", 0);
		passMaps = common.readEvents(context, 1, 1);
		flareMaps = common.readEvents(context, 2, 1);
		editor = extras.edit();
		prefAlert = prefs.getString("prefAlert", null);
		readAlertPref();
	}
	
	protected void readAlertPref() {
		try {
			alertTime = Integer.parseInt(prefAlert);
			// E.g. a preference of "15" becomes 900000 ms; a null or non-numeric value throws,
			// which disables alerts and leaves n at 0.
			alertTime = alertTime * 60000; //in milliseconds for AlarmManager
		} catch(NumberFormatException e) {
			//no numeric alert time set
			alertTime = -1;
		}
		if (alertTime != -1) //only build if an alert time is set
			buildAlerts();
		editor.putInt("piNum", n);
		editor.commit();
	}
	
	void cancelAlerts() {
		// The last run used request codes 0 to piNum-1; e.g. piNum 3 cancels codes 2, 1 and 0,
		// each matched through the same receiver intent.
		int n = extras.getInt("piNum", 0);
		if (n > 0) {
			while(n > 0) {
				n--;
				PendingIntent pi = PendingIntent.getBroadcast(context, n, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				pi.cancel();
			}
		}
	}
	
	protected void buildAlerts() {
		int i;
		if (!passMaps.isEmpty()) {
			i = 0;
			do {
				event = passMaps.get(i);
				// Passes take codes first and flares continue the count: 3 passes and 2 flares use
				// codes 0 to 4 and leave n at 5. n grows even when createAlarm skips an event.
				createAlarm(n, common.eventTime(event, 1, tzoffset, dst), String.valueOf(event.get("name")), "Satellite pass");
				i++;
				n++;
			} while (i < passMaps.size());
		}
		if (!flareMaps.isEmpty()) {
			i = 0;
			do {
				event = flareMaps.get(i);
				createAlarm(n, common.eventTime(event, 2, tzoffset, dst), String.valueOf(event.get("name")), "Iridium flare");
				i++;
				n++;
			} while (i < flareMaps.size());
		}
	}
	
	void createAlarm(int id, long time, String name, String type) {
		intent.putExtra("time", alertTime);
		intent.putExtra("name", name);    	
		intent.putExtra("type", type);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fires the lead time before the event, e.g. 10 minutes early; an event whose alert moment
		// has already passed gets no alarm.
		if (System.currentTimeMillis() < (time - alertTime)) {
			am.set(AlarmManager.RTC_WAKEUP, time - alertTime, pi);
		}
	}
}
