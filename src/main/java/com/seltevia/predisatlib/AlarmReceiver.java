/*
 * Reads the serialized Event and its "count" text from the alarm's intent and builds the message
 * from them. It then posts a notification whose tap opens the saved alerts list.
 */
package com.seltevia.predisatlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows one alarm from AlertBuilder as a notification and a toast, and speaks it through tts()
 * when prefTTS is on.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Kept in fields so that a subclass's tts() can use them.
	 */
	protected Context context;
	protected Common common;
	protected Event event;
	protected String count;

	protected Common newCommon() {
		return new Common(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// Built before prefs is read below, because Common's constructor sets the static prefs.
		common = newCommon();
		event = (Event) intent.getSerializableExtra("event");
		count = intent.getStringExtra("count");
		String message = formatMessage(event, count, context);
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		// Adds the default sound, and the notification is removed once it is tapped.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent alerts = common.intentListSaved().putExtra("savetype", Common.SaveType.ALERT);
		notification.setLatestEventInfo(context, Common.TAG, message, PendingIntent.getActivity(context, 0, alerts, 0));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
		common.toast(message);
		if (Common.prefs.getBoolean(context.getString(R.string.key_prefTTS), false)) tts();
	}

	/**
	 * Empty hook; a subclass speaks the alert here.
	 */
	protected void tts() {}

	/**
	 * For example "In 5 minutes: ISS".
	 */
	public static String formatMessage(Event event, String count, Context context) {
		return context.getString(R.string.alert_s1_s2, count, event.name);
	}
}
