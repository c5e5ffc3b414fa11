package com.seltevia.predisatlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Constructing one rebuilds every alarm from the saved alerts, after cancelling the alarms of the
 * previous build (request codes 0 to piNum-1).
 */
public class AlertBuilder {
	protected Context context;
	protected Common common;
	protected String prefAlert;
	/**
	 * Lead time in ms, -1 when the setting is not a number.
	 */
	protected int alertTime;
	/**
	 * Alarms built so far; each alert takes the next request code, past ones too.
	 */
	protected int n;
	private AlarmManager am;

	protected AlertBuilder(Context context) {
		this.context = context;
		common = newCommon();
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = Common.prefsExtra.getInt("piNum", 0) - 1; i >= 0; i--)
			am.cancel(PendingIntent.getBroadcast(context, i, common.intentAlarmReceiver(), PendingIntent.FLAG_UPDATE_CURRENT));
		ListSaved.loadData(false);
		prefAlert = Common.prefs.getString("prefAlert", "");
		readAlertPref();
	}

	protected Common newCommon() {
		return new Common(context);
	}

	/**
	 * The setting in minutes, e.g. "10" gives 600000 ms.
	 */
	protected void readAlertPref() {
		try {
			alertTime = Integer.parseInt(prefAlert) * 60000;
		} catch (NumberFormatException e) {
			alertTime = -1;
		}
		if (alertTime != -1) buildAlerts();
		Common.prefsExtra.edit().putInt("piNum", n).commit();
	}

	protected void buildAlerts() {
		for (Event event : ListSaved.listAlertPass) createAlarm(event);
		for (Event event : ListSaved.listAlertFlare) createAlarm(event);
	}

	/**
	 * Fires alertTime before the event's start; a time already past sets no alarm.
	 */
	private void createAlarm(Event event) {
		long time = event.getCalendarStart().getTimeInMillis() - alertTime;
		Intent intent = common.intentAlarmReceiver().putExtra("event", event)
				.putExtra("count", context.getString(R.string.in_d1_minutes, alertTime / 60000));
		PendingIntent pi = PendingIntent.getBroadcast(context, n++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (time > System.currentTimeMillis()) am.set(AlarmManager.RTC_WAKEUP, time, pi);
	}
}
