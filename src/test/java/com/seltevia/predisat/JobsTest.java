/*
 * Drives the free app as a user would, one scenario per job. Each scenario builds Main through
 * setup, then clicks, picks context-menu items with pick or presses Back with back, and follows
 * each started screen with next, which rebuilds it from the very intent the app sent. Results are
 * read from views, toasts, alarms, the default preferences and the cache files Common.readEvents
 * loads (eventType 1 passes, 2 flares; saveType 1 alerts). Scenarios that load lists or pages call
 * PredictionSite.proxy first.
 */
package com.seltevia.predisat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import site.PredictionSite;

/** One test per job of the free app, from Main as the user goes. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx());
	}

	/**
	 * Timers and GPS callbacks post to the main looper; nothing they do shows until this runs the
	 * queued work.
	 */
	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	static Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Taking the intent consumes it, so a later call sees the next start; when nothing was
		// started the intent is null and the call below throws.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static List list(int button) {
		Main m = main();
		m.findViewById(button).performClick();
		return next(m, List.class);
	}

	/** Opens the row's context menu and picks the item, which must be shown. */
	static void pick(Activity a, ListView lv, int pos, int item) {
		// Acts as a long press on row pos: the menu info carries pos as both position and id with
		// no target view, the activity fills the menu, then the item is selected and the menu
		// closed.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, pos, pos);
		menu.setCurrentMenuInfo(info);
		a.onCreateContextMenu(menu, lv, info);
		assertTrue(menu.findItem(item).isVisible());
		a.onContextItemSelected(menu.findItem(item));
		a.onContextMenuClosed(menu);
	}

	static void back(Activity a) {
		// Sent straight to onKeyDown, where these screens handle Back themselves.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String url(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	static void countdown(Activity a, String name) {
		// Idles first, since the countdown's first tick arrives through the main looper.
		idle();
		TextView t = a.findViewById(R.id.textTime);
		assertEquals(View.VISIBLE, t.getVisibility());
		assertTrue(t.getText().toString().startsWith(name + " in "));
	}

	@Test
	public void coordinatesAreSavedAndUnparsableOnesSentAsZero() {
		Main m = main();
		m.editLat.setText("51.5");
		m.editLon.setText("east");
		m.editAlt.setText("12");
		m.btnLPass.performClick();
		// The longitude "east" cannot be parsed and goes out as 0.0; the altitude 12 is sent as
		// the double 12.0.
		assertTrue(shadowOf(m).getNextStartedActivity().getStringExtra("url").contains("&lat=51.5&lng=0.0&alt=12.0&tz=UTC"));
		m = main();
		assertEquals("51.5 0.0 12.0", m.editLat.getText() + " " + m.editLon.getText() + " " + m.editAlt.getText());
	}

	/** Runs the job with a device locale that writes a decimal comma and French month names. */
	static void inFrench(Runnable job) {
		Locale system = Locale.getDefault();
		// Restored in finally, even when an assertion fails, so later scenarios keep the host's
		// locale.
		Locale.setDefault(Locale.FRANCE);
		try {
			job.run();
		} finally {
			Locale.setDefault(system);
		}
	}

	@Test
	public void gpsFixFillsTheFieldsAndStops() {
		inFrench(JobsTest::gpsFix);
	}

	static void gpsFix() {
		Main m = main();
		m.btnUpdGPS.performClick();
		assertEquals("Stop GPS update", m.btnUpdGPS.getText().toString());
		ShadowLocationManager lm = shadowOf(m.lm);
		Location loc = new Location("gps");
		loc.setLatitude(40.712776);
		loc.setLongitude(-74.00597);
		loc.setAltitude(10);
		lm.simulateLocation(loc);
		idle();
		// Under the French locale the fields still use a decimal point: 40.712776 shows as 40.7128
		// and -74.00597 as -74.006, four decimals without trailing zeros, while the altitude shows
		// as 10.0.
		assertEquals("40.7128 -74.006 10.0", m.editLat.getText() + " " + m.editLon.getText() + " " + m.editAlt.getText());
		// One fix is enough: the listener is removed and the button text goes back.
		assertTrue(lm.getRequestLocationUpdateListeners().isEmpty());
		assertEquals("Get GPS Coordinates", m.btnUpdGPS.getText().toString());
	}

	@Test
	public void firstStartTakesTheSystemZoneElseGmt() {
		TimeZone system = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			main();
			// Asia/Tokyo is stored as the zone id JST and its offset in ms, 9 × 3600000 =
			// 32400000.
			assertEquals("JST " + 9 * 3600000, prefs().getString("prefTz", null) + " " + prefs().getInt("prefTz2", 0));
			prefs().edit().clear().commit();
			TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
			main();
			// Australia/Sydney is not taken; the zone falls back to GMT with a toast.
			assertEquals("GMT", prefs().getString("prefTz", null));
			assertTrue(ShadowToast.showedToast("Unable to use detected timezone, using GMT.\nPlease select manually in preferences."));
		} finally {
			TimeZone.setDefault(system);
		}
	}

	@Test
	public void clockShowsTheSiteTime() {
		// The site zone JST at +9 h; Japan has no daylight saving, so the Asia/Tokyo formatter
		// below shows the same wall time.
		prefs().edit().putString("prefTz", "JST").putInt("prefTz2", 9 * 3600000).commit();
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		// Taken before the screen is built, since the clock's tick may fall in an earlier minute
		// than the check.
		long before = System.currentTimeMillis();
		Main m = main();
		idle();
		showsTime(m, f, before);
		m.btnAlerts.performClick();
		before = System.currentTimeMillis();
		Alerts a = next(m, Alerts.class);
		idle();
		showsTime(a, f, before);
	}

	/** The title holds the minute of the tick, which lies between before and now. */
	static void showsTime(Activity a, SimpleDateFormat f, long before) {
		String title = a.getTitle().toString();
		// Either minute passes: a tick at 10:59:59.9 may be checked at 11:00.
		assertTrue(title.startsWith("PrediSat " + f.format(before)) || title.startsWith("PrediSat " + f.format(System.currentTimeMillis())));
	}

	@Test
	public void webPagesShowInTheScreenAndBackWalksHome() {
		Main m = main();
		m.btnWPass.performClick();
		WebView w = m.mWebView;
		// The page goes into the screen's own layout; with no coordinates entered, lat, lng and
		// alt go out as 0.0.
		assertSame(m.ll, w.getParent());
		assertTrue(url(w).startsWith("http://heavens-above.com/allsats.asp?Mag=4.0&lat=0.0&lng=0.0&alt=0.0&tz=UTC"));
		// A link tapped in the page loads in the same WebView.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://heavens-above.com/satinfo.asp");
		assertEquals("http://heavens-above.com/satinfo.asp", url(w));
		// Back goes back in the page while the page has history, then restores the home screen.
		shadowOf(w).setCanGoBack(true);
		assertTrue(m.ll.isShown());
		back(m);
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		shadowOf(w).setCanGoBack(false);
		assertTrue(m.ll.isShown());
		back(m);
		assertTrue(m.btnWFlare.isShown());
		m.btnWFlare.performClick();
		assertTrue(url(m.mWebView).startsWith("http://heavens-above.com/iridium.asp?Dur=7&lat="));
	}

	@Test
	public void listsShowMergeCacheAndAutoAlert() {
		inFrench(JobsTest::listsMergeCacheAutoAlert);
	}

	static void listsMergeCacheAutoAlert() {
		PredictionSite.proxy();
		// Every period, and auto alerts for passes of magnitude 0 or brighter, a smaller magnitude
		// being brighter.
		prefs().edit().putString("prefPeriod", "all").putString("prefPassAlertMag", "0").commit();
		List l = list(R.id.btnListPass);
		int n = l.fillMaps.size(), k = 0;
		assertEquals(n, l.lv.getAdapter().getCount());
		// evening window first, then the morning one (12 h later, a minute more if the minute turned between the pages)
		long gap = ((java.util.Calendar) l.fillMaps.get(n - 1).get("calstart")).getTimeInMillis()
				- ((java.util.Calendar) l.fillMaps.get(0).get("calstart")).getTimeInMillis();
		assertTrue(gap == 12 * 3600000 || gap == 12 * 3600000 + 60000);
		// The pass list is also written to the cache as 1.tmp.
		assertTrue(new File(l.getCacheDir(), "1.tmp").exists());
		for (HashMap<String, Object> map : l.fillMaps)
			if (Double.parseDouble((String) map.get("mag")) <= 0) k++;
		// Both bright and faint rows must be present, so the limit is checked both ways.
		assertTrue(0 < k && k < n);
		assertEquals(k, new Common().readEvents(l, 1, 1).size());
		assertTrue(ShadowToast.showedToast("Alerts automatically created for " + k + " events of magnitude 0.0 or brighter."));
		// a magnitude that is no number gets no auto alert
		l.fillMaps.get(0).put("mag", "?");
		l.autoAlerts();
		// k stays, so rows already saved are not added a second time.
		assertEquals(k, new Common().readEvents(l, 1, 1).size());
		l = list(R.id.btnListFlare);
		assertTrue(l.fillMaps.size() >= 7);
		assertEquals("Iridium", ((String) l.fillMaps.get(0).get("name")).substring(0, 7));
	}

	@Test
	public void listMenuPagesCountdownAndAlerts() {
		PredictionSite.proxy();
		List l = list(R.id.btnListPass);
		int last = l.fillMaps.size() - 1;
		pick(l, l.lv, last, R.id.ctxtAddAlert);
		pick(l, l.lv, 0, R.id.ctxtAddAlert);
		// The last row was added first, yet row 0 is saved ahead of it, so saved alerts follow the
		// rows' order, not the order of adding.
		assertEquals(Arrays.asList(l.fillMaps.get(0), l.fillMaps.get(last)), new Common().readEvents(l, 1, 1));
		assertFalse(shadowOf((AlarmManager) l.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		pick(l, l.lv, 0, R.id.ctxtRmAlert);
		assertEquals(Arrays.asList(l.fillMaps.get(last)), new Common().readEvents(l, 1, 1));
		// an auto alert that matched a saved one within 10 s leaves no match for the next menu
		HashMap<String, Object> old = new HashMap<String, Object>(l.fillMaps.get(0));
		old.put("maz", "?");
		new Common().saveEvents(l, new ArrayList<HashMap<String, Object>>(Arrays.asList(old)), 1, 1);
		// Row 0's magnitude now meets the limit, so autoAlerts compares it with the altered saved
		// copy.
		prefs().edit().putString("prefPassAlertMag", (String) old.get("mag")).commit();
		l.autoAlerts();
		pick(l, l.lv, last, R.id.ctxtAddAlert);
		// The saved list must now hold row 0 exactly as listed, not just the copy whose maz
		// differs, plus the last row, whose Add item was still offered.
		assertTrue(new Common().readEvents(l, 1, 1).containsAll(Arrays.asList(l.fillMaps.get(0), l.fillMaps.get(last))));
		pick(l, l.lv, last, R.id.ctxtCD);
		countdown(l, (String) l.fillMaps.get(last).get("name"));
		pick(l, l.lv, 0, R.id.ctxtEventDet);
		// Event details open in the screen's WebView; Back restores the list before the satellite
		// details.
		assertTrue(url(l.mWebView).startsWith("http://heavens-above.com/passdetails.asp?satid="));
		back(l);
		pick(l, l.lv, 0, R.id.ctxtSatDet);
		assertTrue(url(l.mWebView).startsWith("http://heavens-above.com/satinfo.asp?SatID="));
		l.onRetainNonConfigurationInstance();
		assertTrue(shadowOf(l.clock).isCancelled());
	}

	@Test
	public void alertsScreenMenus() {
		PredictionSite.proxy();
		// A limit of 9 lets both lists save auto alerts for events of magnitude 9 or brighter,
		// filling the Alerts screen.
		prefs().edit().putString("prefPassAlertMag", "9").putString("prefFlareAlertMag", "9").commit();
		list(R.id.btnListPass);
		list(R.id.btnListFlare);
		Main m = main();
		m.btnAlerts.performClick();
		Alerts a = next(m, Alerts.class);
		int n = a.pLV.getAdapter().getCount();
		pick(a, a.pLV, 0, R.id.ctxtCD);
		countdown(a, (String) a.pFillMaps.get(0).get("name"));
		pick(a, a.pLV, 0, R.id.ctxtRmAlert);
		// Removing a pass alert shrinks both the shown list and the saved file by one.
		assertEquals(n - 1, a.pLV.getAdapter().getCount());
		assertEquals(n - 1, new Common().readEvents(a, 1, 1).size());
		pick(a, a.fLV, 0, R.id.ctxtEventDet);
		assertTrue(url(a.mWebView).startsWith("http://heavens-above.com/flaredetails.asp?fid="));
		back(a);
		pick(a, a.fLV, 0, R.id.ctxtCD);
		countdown(a, (String) a.fFillMaps.get(0).get("name"));
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.layoutAd)).getChildCount());
		shadowOf(a).clickMenuItem(R.id.menu_clearflare);
		assertEquals(0, a.fLV.getAdapter().getCount());
		assertTrue(new Common().readEvents(a, 2, 1).isEmpty());
		// a turn of the device leaves the old screen's clock stopped
		a.onRetainNonConfigurationInstance();
		assertTrue(shadowOf(a.clock).isCancelled());
	}

	@Test
	public void alarmBeforeEachAlertAndTheReceiverShowsIt() {
		PredictionSite.proxy();
		prefs().edit().putString("prefPassAlertMag", "9").commit();
		List l = list(R.id.btnListPass);
		HashMap<String, Object> event = l.fillMaps.get(l.fillMaps.size() - 1);
		// The alarm is found by trigger time: the event's time with zero offsets, less the default
		// 5-minute lead, 5 × 60000 = 300000 ms.
		long at = new Common().eventTime(event, 1, 0, 0) - 5 * 60000;
		ScheduledAlarm alarm = null;
		for (ScheduledAlarm s : shadowOf((AlarmManager) l.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (s.triggerAtTime == at)
				alarm = s;
		// The intent kept in the alarm's PendingIntent is handed to the receiver directly, as if
		// the alarm had fired; it carries the event's name.
		Intent i = shadowOf(alarm.operation).getSavedIntent();
		new AlarmReceiver().onReceive(ctx(), i);
		assertTrue(ShadowToast.showedToast("Satellite pass in 5 minutes! \n" + i.getStringExtra("name")));
		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Satellite pass in 5 minutes! ", shadowOf(nm).getAllNotifications().get(0).tickerText);
	}

	static void click(PreferenceActivity p, String key) {
		Preference pref = p.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	@Test
	public void preferencesScreen() throws Exception {
		Main m = main();
		shadowOf(m).clickMenuItem(R.id.menu_prefs);
		assertTrue(m.isFinishing());
		Preferences p = next(m, Preferences.class);
		assertEquals("Alert = 5", p.prefAlert.getTitle().toString());
		prefs().edit().putString("prefAlert", "10").commit();
		assertEquals("Alert = 10", p.prefAlert.getTitle().toString());
		click(p, "prefResetValues");
		assertTrue(p.getSharedPreferences("valuePref", 0).getAll().isEmpty());
		new File(p.getCacheDir(), "dir").mkdir();
		// A nested folder checks that clearing the cache removes directories and their files too.
		new File(p.getCacheDir(), "dir/1.tmp").createNewFile();
		click(p, "prefClearData");
		assertEquals(0, p.getCacheDir().list().length);
		click(p, "prefResetPrefs");
		// Resetting restores the default lead of 5 and removes the zone, then restarts the
		// settings screen.
		assertEquals("5 null", prefs().getString("prefAlert", null) + " " + prefs().getString("prefTz", null));
		p = next(p, Preferences.class);
		assertEquals("Alert = 5", p.prefAlert.getTitle().toString());
		TimeZone system = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
			click(p, "prefTzAuto");
			// An unusable system zone sets GMT in the stored value and in the list shown.
			assertEquals("GMT GMT", prefs().getString("prefTz", null) + " " + ((ListPreference) p.findPreference("prefTz")).getValue());
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			click(p, "prefTzAuto");
		} finally {
			TimeZone.setDefault(system);
		}
		p = next(p, Preferences.class);
		// With Tokyo, the zone is set and the screen restarts with a toast naming it.
		assertTrue(ShadowToast.showedToast("Timezone set to JST (GMT+9)"));
		((ListPreference) p.findPreference("prefTz")).setValue("IST");
		back(p);
		// Leaving stores the chosen zone's offset, 19800000 ms being 5 h 30 min, then starts Main.
		assertEquals(19800000, prefs().getInt("prefTz2", 0));
		assertEquals(Main.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nightModeRestartsInNightColours() {
		Main m = main();
		shadowOf(m).clickMenuItem(R.id.menu_night);
		assertTrue(prefs().getBoolean("prefNight", false));
		assertTrue(m.isFinishing());
		// Night mode from the menu is saved, and the restarted Main paints its button text red.
		assertEquals(Color.RED, next(m, Main.class).btnLPass.getCurrentTextColor());
	}

	@Test
	public void aboutDialogWithChangelogAndMoreApps() {
		Main m = main();
		shadowOf(m).clickMenuItem(R.id.menu_about);
		assertTrue(m.dialogAbout.isShowing());
		assertTrue(m.messageAbout.getText().toString().startsWith("PrediSat - version 1.3.3\n"));
		m.dialogAbout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m.dialogChanges.isShowing());
		assertTrue(m.messageChanges.getText().toString().endsWith(m.getString(R.string.changelog_text)));
		// From here a start with no activity to resolve it throws, so the negative button's link
		// ends in the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		m.dialogAbout.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ShadowToast.showedToast("Unable to launch Market, most likely not installed."));
	}

	@Test
	public void adBannerOnTheScreens() {
		Main m = main();
		assertTrue(((LinearLayout) m.findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);
		m.btnAlerts.performClick();
		ViewGroup ad = next(m, Alerts.class).findViewById(R.id.layoutAd);
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}
}
