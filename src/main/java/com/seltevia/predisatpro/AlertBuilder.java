/*
 * Turns the space-separated minutes in the alert preference into millisecond lead times, builds
 * alerts for each valid one, and saves n under piNum.
 */
package com.seltevia.predisatpro;

import android.content.Context;

public class AlertBuilder extends com.seltevia.predisatlib.AlertBuilder {
	protected AlertBuilder(Context context) {
		super(context);
	}

	@Override
	protected Common newCommon() {
		return new Common(context);
	}

	@Override
	protected void readAlertPref() {
		String[] alertMinutes = prefAlert.split(" ");
		for (int i = 0; i < alertMinutes.length; i++) {
			try {
				// "5 15" gives 300000 then 900000 ms; a token that is not an integer gets -1 and
				// is skipped.
				alertTime = Integer.parseInt(alertMinutes[i]);
				alertTime *= 60000;
			} catch (NumberFormatException e) {
				alertTime = -1;
			}
			if (alertTime != -1) buildAlerts();
			if (alertTime != -1 && n == 0) break;
		}
		Common.prefsExtra.edit().putInt("piNum", n).commit();
	}
}
