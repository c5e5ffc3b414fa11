/*
 * Turns an alarm broadcast into a user alert. onReceive reads the lead time in milliseconds and
 * the event name and type from the intent extras, turns the lead time into a phrase, then posts a
 * status-bar notification and a long toast. Speech is tried only when the prefTTS preference is
 * set, through tts(), which does nothing here; newCommon() is a similar overridable factory.
 */
package com.seltevia.predisat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {
	public Common common = newCommon();
	protected int alerttime;
	public static String name, type, timeStr;
	protected static String TAG;
	Bundle bundle;
	protected Context context;
	
	protected Common newCommon() {
		return new Common();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		TAG = common.getNameTAG(context);
		bundle = intent.getExtras();
		alerttime = bundle.getInt("time");
		name = bundle.getString("name");
		type = bundle.getString("type");
		// Only exactly 60000 and 0 get their own wording; other values are floored to whole
		// minutes, e.g. 300000 gives " in 5 minutes! ".
		if (alerttime == 60000 ) {
			timeStr = " in 1 minute! ";
		} else if (alerttime == 0) {
			timeStr = " NOW! ";
		} else {
			timeStr = " in " + (alerttime / 60000) + " minutes! ";
		}
		notificate(2, type + timeStr, name, context);    	
		Toast.makeText(context, type + timeStr + "\n" + name, Toast.LENGTH_LONG).show();
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefTTS", false))
			tts();
	}
	
	protected void tts() {
	}
	
	protected void notificate(int id, String title, String text, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The timestamp is now plus the lead time, so the notification shows the event's own time.
		Notification notification = new Notification(R.drawable.icon,title, System.currentTimeMillis() + alerttime);
		// If the prefRing value cannot be parsed as a URI, the default sound is used instead.
		try
		{
			notification.sound = Uri.parse(prefs.getString("prefRing", null));
		}
		catch(Exception e)
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if(prefs.getBoolean("prefVibrate", false))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = common.intentAlerts(context);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, TAG, text, contentIntent);
		// onReceive always passes id 2, so each new alarm replaces the previous notification
		// instead of stacking.
		mNotificationManager.notify(id, notification);	 
	}
}
