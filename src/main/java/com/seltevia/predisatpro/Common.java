/*
 * Points the library's shared helper at this package: each override builds an intent for the local
 * list, saved-list, preferences, alarm-receiver or main class, or an alert builder, so library
 * code reaches these subclasses.
 */
package com.seltevia.predisatpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Common extends com.seltevia.predisatlib.Common {
	protected Common(Activity activity) {
		super(activity);
	}

	protected Common(Context context) {
		super(context);
	}

	@Override
	protected AlertBuilder newAlertBuilder() {
		return new AlertBuilder(activity);
	}

	@Override
	protected Intent intentListSaved() {
		return new Intent(context, ListSaved.class);
	}

	@Override
	protected Intent intentList() {
		return new Intent(context, List.class);
	}

	@Override
	protected Intent intentPreferences() {
		return new Intent(context, Preferences.class);
	}

	@Override
	protected Intent intentAlarmReceiver() {
		return new Intent(context, AlarmReceiver.class);
	}

	@Override
	protected Intent intentMain() {
		return new Intent(context, Main.class);
	}
}
