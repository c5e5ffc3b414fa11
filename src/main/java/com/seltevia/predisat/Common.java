package com.seltevia.predisat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers of the free app: screen factories, saved event lists, event times, night mode,
 * the ad banner, the in-screen browser, and the clock and countdown timers.
 */
public class Common {
	static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public Common() {
	}

	public String getNameTAG(Context context) {
		return context.getString(R.string.app_name);
	}

	public Intent intentMain(Context context) {
		return new Intent(context, Main.class);
	}

	public Intent intentList(Context context) {
		return new Intent(context, List.class);
	}

	public Intent intentAlerts(Context context) {
		return new Intent(context, Alerts.class);
	}

	public Intent intentPreferences(Context context) {
		return new Intent(context, Preferences.class);
	}

	public Intent intentAlarmReceiver(Context context) {
		return new Intent(context, AlarmReceiver.class);
	}

	public AlertBuilder newAlertBuilder() {
		return new AlertBuilder();
	}

	public Preferences newPreferences() {
		return new Preferences();
	}

	// Alerts (saveType 1) and sightings (2) of passes (eventType 1) and flares (2), one file each
	File eventFile(Context context, int eventType, int saveType) {
		return new File(context.getCacheDir(), "saved" + saveType + "_" + eventType + ".tmp");
	}

	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> readEvents(Context context, int eventType, int saveType) {
		try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(eventFile(context, eventType, saveType)))) {
			return (ArrayList<HashMap<String, Object>>) input.readObject();
		} catch (Exception e) {
			return new ArrayList<HashMap<String, Object>>();
		}
	}

	public void saveEvents(Context context, ArrayList<HashMap<String, Object>> list, int eventType, int saveType) {
		try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(eventFile(context, eventType, saveType)))) {
			output.writeObject(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The site gives local times without zone: a pass its time of day inside the search window
	 * (calstart to calend), a flare "dd MMM" without year. They are read as GMT, then the site's
	 * offset and daylight saving are taken off.
	 */
	public long eventTime(HashMap<String, Object> map, int eventType, int tzoffset, int dst) {
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US), day = new SimpleDateFormat("dd MMM yyyy ", Locale.US);
		f.setTimeZone(GMT);
		day.setTimeZone(GMT);
		long time;
		try {
			if (eventType == 1) {
				Calendar start = (Calendar) map.get("calstart");
				time = f.parse(day.format(start.getTime()) + map.get("stime")).getTime();
				// A time of day before the window's start falls on the window's end date
				if (time < start.getTimeInMillis())
					time = f.parse(day.format(((Calendar) map.get("calend")).getTime()) + map.get("stime")).getTime();
			} else {
				String s = map.get("date") + " %d " + map.get("time");
				Calendar c = Calendar.getInstance(GMT);
				c.setTime(f.parse(String.format(s, map.get("startyear"))));
				// A window over the new year: January to June belong to the end's year
				if (!map.get("startyear").equals(map.get("endyear")) && c.get(Calendar.MONTH) < Calendar.JULY)
					c.setTime(f.parse(String.format(s, map.get("endyear"))));
				time = c.getTimeInMillis();
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		return time - tzoffset - dst;
	}

	public boolean clearCache(File dir) {
		boolean done = true;
		for (File file : dir.listFiles())
			done &= (!file.isDirectory() || clearCache(file)) & file.delete();
		return done;
	}

	// Before setContentView: dark theme with red text, and the dialog texts red
	public void nightMode(Activity activity, SharedPreferences prefs, TextView text1, TextView text2) {
		if (prefs.getBoolean("prefNight", false)) {
			activity.setTheme(R.style.Night);
			for (TextView text : new TextView[] {text1, text2})
				if (text != null)
					text.setTextColor(Color.RED);
		}
	}

	// After setContentView: red text also on the views whose own style sets a colour
	public void nightMode2(Activity activity, SharedPreferences prefs) {
		if (prefs.getBoolean("prefNight", false))
			red(activity.findViewById(android.R.id.content));
	}

	void red(View view) {
		if (view instanceof TextView)
			((TextView) view).setTextColor(Color.RED);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				red(((ViewGroup) view).getChildAt(i));
	}

	public void ad(Activity activity, SharedPreferences prefs) {
		AdView adView = new AdView(activity, AdSize.BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		((LinearLayout) activity.findViewById(R.id.layoutAd)).addView(adView);
		adView.loadAd(new AdRequest());
	}

	// The page replaces the screen; the caller's Back handling restores it
	public void browser(final Activity activity, Context context, WebView webView, LinearLayout ll, String url) {
		ll.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		activity.setContentView(ll);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Window progress runs to 10000, the WebView's to 100
				activity.setProgress(progress * 100);
			}
		});
		webView.loadUrl(url);
	}

	/** The time in the site's zone after the app's name in the window title; restarts when done. */
	public class CDClock extends CountDownTimer {
		Activity activity;
		String name;
		int offset;

		public CDClock(long millisInFuture, long countDownInterval, Activity activity, Context context, int tzoffset, int dst) {
			super(millisInFuture, countDownInterval);
			this.activity = activity;
			name = getNameTAG(context);
			offset = tzoffset + dst;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
			f.setTimeZone(GMT);
			activity.setTitle(name + " " + f.format(System.currentTimeMillis() + offset));
		}

		@Override
		public void onFinish() {
			start();
		}
	}

	/** Counts down to the named event in the txttime view. */
	public class CDTimer extends CountDownTimer {
		TextView txttime;
		String name;

		public CDTimer(long millisInFuture, long countDownInterval, Activity activity, TextView txttime, String name) {
			super(millisInFuture, countDownInterval);
			this.txttime = txttime;
			this.name = name;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			show(name + " in " + DateUtils.formatElapsedTime(millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			show(name + " now!");
		}

		void show(String text) {
			txttime.setVisibility(View.VISIBLE);
			txttime.setText(text);
		}
	}
}
