package com.seltevia.predisatlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevia.predisatlib.Event.Type;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shared state and helpers. The factories name the library's classes; a subclass overrides them
 * so the screens it opens are its own.
 */
public class Common {
	public static SharedPreferences prefs, prefsExtra;
	public static String TAG, userAgent;
	public static DecimalFormat DF_MAG = new DecimalFormat("0.0");
	public enum SaveType {ALERT, SIGHT}
	protected Activity activity;
	protected Context context;

	protected Common(Activity activity) {
		this((Context) activity);
		this.activity = activity;
	}

	protected Common(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsExtra = context.getSharedPreferences("extraPref", Context.MODE_PRIVATE);
		TAG = context.getString(R.string.app_name);
		Database.open(context.getApplicationContext());
	}

	public static boolean isPro() {
		return BuildConfig.FLAVOR.equals("pro");
	}

	/**
	 * By start: soonest first, or newest first when reverse is true.
	 */
	public static void sortList(ArrayList<? extends Event> list, final boolean reverse) {
		Collections.sort(list, new Comparator<Event>() {
			public int compare(Event a, Event b) {
				int c = a.getCalendarStart().compareTo(b.getCalendarStart());
				return reverse ? -c : c;
			}
		});
	}

	protected AlertBuilder newAlertBuilder() {
		return new AlertBuilder(context);
	}

	protected Intent intentMain() {
		return new Intent(context, Main.class);
	}

	protected Intent intentList() {
		return new Intent(context, List.class);
	}

	protected Intent intentListSaved() {
		return new Intent(context, ListSaved.class);
	}

	protected Intent intentPreferences() {
		return new Intent(context, Preferences.class);
	}

	protected Intent intentAlarmReceiver() {
		return new Intent(context, AlarmReceiver.class);
	}

	public void browser(String url) {
		context.startActivity(new Intent(context, Browser.class).putExtra("url", url));
	}

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void setHeaderColor(View v) {
		if (prefs.getBoolean(context.getString(R.string.key_prefNight), false))
			v.setBackgroundColor(0xFF400000);
	}

	/**
	 * A changed setting (RESULT_OK) or ListSaved's night-mode result 4 restarts the calling
	 * screen so it takes effect; the alarms are rebuilt for a changed lead time.
	 */
	public void applyPreferencesResult(int resultCode) {
		if (resultCode == Activity.RESULT_OK | resultCode == 4) {
			newAlertBuilder();
			activity.finish();
			activity.startActivity(activity.getIntent());
		}
	}

	/**
	 * The index of the saved event with the same name starting within 10 s of this one, else -1.
	 */
	public int checkEventExist(Event event, SaveType saveType, Type type) {
		ArrayList<? extends Event> list = ListSaved.getList(saveType, type);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).name.equals(event.name) && Math.abs(list.get(i).getCalendarStart().getTimeInMillis() - event.getCalendarStart().getTimeInMillis()) <= 10000)
				return i;
		}
		return -1;
	}

	public void toast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Counts down to the event's start in the activity's textTime view. A new countdown cancels
	 * the running one. It starts on the UI thread, as it may be created from a worker thread.
	 */
	public static class CDTimer {
		private static CountDownTimer timer;

		public CDTimer(final Activity activity, final Event event) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (timer != null) timer.cancel();
					final TextView text = (TextView) activity.findViewById(R.id.textTime);
					timer = new CountDownTimer(event.getCalendarStart().getTimeInMillis() - System.currentTimeMillis(), 1000) {
						@Override
						public void onTick(long ms) {
							text.setText(activity.getString(R.string.time_to_s1_s2, event.name, DateUtils.formatElapsedTime(ms / 1000)));
						}

						@Override
						public void onFinish() {
							onTick(0);
						}
					}.start();
				}
			});
		}
	}
}
