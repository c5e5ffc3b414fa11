/*
 * Walks the pro app's screens under Robolectric as a user would: each test starts from main() and
 * goes on through next(), which clicks a button or menu item and builds whatever activity that
 * starts. Events go in through ListSaved.addSave and are checked through Database, the screens and
 * Robolectric's shadows of toasts, alarms, notifications, speech, location and files. Static
 * fields can outlast a test, as initialStart does, which one test sets back by reflection.
 */
package com.seltevia.predisatlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Event.Type;
import com.seltevia.predisatpro.AlarmReceiver;
import com.seltevia.predisatpro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

/** One test per job of the pro app, from pro.Main as the user goes. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the tasks queued on the main looper; the tests call it before reading what a click or a
	 * dialog leaves to be done later.
	 */
	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** pro.Main, with the saved lists read from this test's empty database. */
	static Main main() {
		// setup() takes Main through create, start and resume, and loadData(true) then runs with
		// Main already up.
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		ListSaved.loadData(true);
		return m;
	}

	/** The screen that a's button or menu item starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity a, int id) throws Exception {
		// An id found in a's layout is clicked as a view; any other id is taken as a menu item.
		if (a.findViewById(id) != null) a.findViewById(id).performClick();
		else shadowOf(a).clickMenuItem(id);
		// The click must start an activity, or i is null and the next line throws.
		// getNextStartedActivity also takes the intent off the queue, so a later call sees only
		// newer starts. The screen is built with that intent, so its extras reach it.
		Intent i = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	static Calendar in(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/**
	 * Start, maximum and end lie 2 minutes apart; url carries the name, so a test can tell which
	 * pass a details link came from.
	 */
	static EventPass pass(String name, int minutes) {
		EventPass e = new EventPass();
		e.name = name;
		e.calStart = in(minutes);
		e.calMax = in(minutes + 2);
		e.calEnd = in(minutes + 4);
		e.url = "passdetails.asp?" + name;
		return e;
	}

	static EventFlare flare(String name, int minutes) {
		EventFlare e = new EventFlare();
		e.name = name;
		e.cal = in(minutes);
		return e;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String tab(ListSaved l, int i) {
		return ((TextView) l.getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText().toString();
	}

	/** Opens the row's context menu and picks the item, which must be shown. */
	static void pick(Activity a, int list, int pos, int item) {
		// Builds the menu as a long press on row pos would, with pos as both position and id and
		// no row view, and fails unless the item is visible before it is selected.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, pos, pos);
		menu.setCurrentMenuInfo(info);
		a.onCreateContextMenu(menu, a.findViewById(list), info);
		assertTrue(menu.findItem(item).isVisible());
		a.onContextItemSelected(menu.findItem(item));
	}

	@Test
	public void coordinatesSavedOnButtonsAndFinishUnparsableAsZero() throws Exception {
		Main m = main();
		((TextView) m.findViewById(R.id.editLat)).setText("51.5");
		((TextView) m.findViewById(R.id.editLon)).setText("east");
		next(m, R.id.btnAlerts);
		SharedPreferences values = m.getSharedPreferences("valuePref", 0);
		// "51.5" parses and is saved. "east" does not, yet prefLon reads 0 against a default of 1
		// here, so 0 was written, and a log line names the longitude.
		assertEquals(51.5f, values.getFloat("prefLat", 0), 0);
		assertEquals(0f, values.getFloat("prefLon", 1), 0);
		assertTrue(ShadowLog.getLogsForTag("PrediSat Pro").get(0).msg.contains("longitude"));
		((TextView) m.findViewById(R.id.editAlt)).setText("120");
		// The altitude typed after the button click is saved by finishing the screen.
		m.finish();
		assertEquals(120f, values.getFloat("prefAlt", 0), 0);
	}

	@Test
	public void locationFixFillsAndSavesTheFieldsNoProviderDisablesTheButton() throws Exception {
		// a launch as the process's first, as an earlier test's Main took it
		Field first = com.seltevia.predisatlib.Main.class.getDeclaredField("initialStart");
		first.setAccessible(true);
		first.set(null, true);
		// With the GPS preference on, the first launch below is expected to leave location updates
		// running for the second.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("prefGps", true).commit();
		main();
		// a restarted screen, as night mode gives, shows the updates' state when the fix comes
		Main m = main();
		assertEquals("Stop location update", text(m, R.id.btnUpdateLoc));
		Location loc = new Location("gps");
		loc.setLatitude(40.712776);
		loc.setLongitude(-74.00597);
		loc.setAltitude(10);
		LocationManager lm = (LocationManager) m.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		idle();
		// Coordinates show at four decimals: 40.712776 becomes 40.7128 and -74.00597 becomes
		// -74.006, its trailing zero dropped. The saved latitude is the rounded value as well.
		assertEquals("40.7128 -74.006 10", text(m, R.id.editLat) + " " + text(m, R.id.editLon) + " " + text(m, R.id.editAlt));
		assertEquals(40.7128f, m.getSharedPreferences("valuePref", 0).getFloat("prefLat", 0), 0);
		assertEquals("Coordinates received from GPS", ShadowToast.getTextOfLatestToast());
		// After one fix the updates have stopped, so the button offers to get coordinates again.
		assertEquals("Get coordinates", text(m, R.id.btnUpdateLoc));
		// Whatever the click registers, going back must leave no listener on the location manager.
		m.findViewById(R.id.btnUpdateLoc).performClick();
		m.onBackPressed();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// With both providers off, a new screen shows the button disabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		m = main();
		assertFalse(m.findViewById(R.id.btnUpdateLoc).isEnabled());
		assertEquals("Location disabled", text(m, R.id.btnUpdateLoc));
	}

	@Test
	public void siteButtonOpensThePageBackWalksHistoryOfflineCloses() throws Exception {
		Main m = main();
		Browser b = next(m, R.id.btnHA);
		WebView w = (WebView) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
		// The URL carries 0.0 coordinates, as this test saved none, and the zone GMT.
		assertEquals("http://heavens-above.com/?lat=0.0&lng=0.0&alt=0.0&tz=GMT", shadowOf(w).getLastLoadedUrl());
		// With history, the back key goes one page back instead of closing the browser.
		shadowOf(w).setCanGoBack(true);
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertFalse(b.isFinishing());
		// With no active network, the next browser closes at once with a toast.
		shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(next(m, R.id.btnHA).isFinishing());
		assertEquals("No connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertsTabsCountdownContextMenuClearAndNightMode() throws Exception {
		Main m = main();
		// Two pass alerts, ISS in an hour and HST half an hour ago, one flare in 30 minutes, and
		// an ISS sighting, which the alert tabs do not count.
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("ISS", 60));
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("HST", -30));
		ListSaved.addSave(SaveType.ALERT, Type.FLARE, flare("Iri 7", 30));
		ListSaved.addSave(SaveType.SIGHT, Type.PASS, pass("ISS", 60));
		ListSaved l = next(m, R.id.btnAlerts);
		assertEquals("Passes (2) Flares (1)", tab(l, 0) + " " + tab(l, 1));
		// The screen opens on the Flares tab, whose Iri 7 is the nearest upcoming alert. Its
		// countdown shows 29 and some seconds because time has passed since the flare was made.
		assertEquals(1, l.getTabHost().getCurrentTab());
		idle();
		assertTrue(text(l, R.id.textTime).startsWith("Iri 7 in 29:"));
		((ListView) l.findViewById(R.id.passes)).performItemClick(null, 1, 1);
		idle();
		assertTrue(text(l, R.id.textTime).startsWith("ISS in 59:"));
		pick(l, R.id.passes, 1, R.id.ctxtEventDet);
		assertEquals("passdetails.asp?ISS", shadowOf((Activity) l).getNextStartedActivity().getStringExtra("url"));
		// Removing ISS's sighting from the alerts list leaves both pass alerts in place.
		pick(l, R.id.passes, 1, R.id.ctxtRmSighting);
		assertEquals("Sighting of ISS removed", ShadowToast.getTextOfLatestToast());
		assertTrue(Database.getPasses(SaveType.SIGHT).isEmpty());
		assertEquals("Passes (2)", tab(l, 0));
		assertEquals(2, Database.getPasses(SaveType.ALERT).size());
		// Moving HST to sightings takes it out of the alerts, so ISS becomes row 0 for the removal
		// below, which leaves no pass alert.
		pick(l, R.id.passes, 0, R.id.ctxtAddSighting);
		assertEquals("HST moved to sightings", ShadowToast.getTextOfLatestToast());
		assertEquals("HST", Database.getPasses(SaveType.SIGHT).get(0).name);
		pick(l, R.id.passes, 0, R.id.ctxtRmAlert);
		assertEquals("Passes (0)", tab(l, 0));
		assertTrue(Database.getPasses(SaveType.ALERT).isEmpty());
		// Clearing asks first; the tab is expected empty only after the dialog's positive button
		// is clicked and the looper is idled.
		shadowOf((Activity) l).clickMenuItem(R.id.menu_clearflare);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Flares (0)", tab(l, 1));
		assertTrue(Database.getFlares(SaveType.ALERT).isEmpty());
		assertTrue(next(l, R.id.menu_prefs) instanceof com.seltevia.predisatpro.Preferences);
		// Night mode restarts the list on the tab it was showing and stores prefNight.
		assertEquals(1, ((ListSaved) next(l, R.id.menu_night)).getTabHost().getCurrentTab());
		assertTrue(Common.prefs.getBoolean("prefNight", false));
	}

	@Test
	public void sightingsTabsRemoveAndClear() throws Exception {
		Main m = main();
		ListSaved.addSave(SaveType.SIGHT, Type.PASS, pass("ISS", -60));
		ListSaved.addSave(SaveType.SIGHT, Type.PASS, pass("HST", -10));
		ListSaved.addSave(SaveType.SIGHT, Type.FLARE, flare("Iri 7", -5));
		ListSaved l = next(m, R.id.btnSightings);
		assertEquals("Sightings: Passes (2) Flares (1)", text(l, R.id.listTitle) + ": " + tab(l, 0) + " " + tab(l, 1));
		// Row 0 is HST, ten minutes ago, ahead of ISS, an hour ago, so sightings list the latest
		// first.
		pick(l, R.id.passes, 0, R.id.ctxtRmSighting);
		assertEquals("Sighting of HST removed", ShadowToast.getTextOfLatestToast());
		assertEquals("ISS", Database.getPasses(SaveType.SIGHT).get(0).name);
		shadowOf((Activity) l).clickMenuItem(R.id.menu_clearpass);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Passes (0)", tab(l, 0));
		assertTrue(Database.getPasses(SaveType.SIGHT).isEmpty());
	}

	@Test
	public void alarmBeforeTheAlertReceiverNotifiesToastsAndSpeaks() throws Exception {
		Main m = main();
		EventPass iss = pass("ISS", 30);
		ListSaved.addSave(SaveType.ALERT, Type.PASS, iss);
		PreferenceActivity p = next(m, R.id.menu_prefs);
		// Alerts 5 minutes ahead, with speech. Passing the preferences' result back to Main makes
		// Main restart itself.
		Common.prefs.edit().putString("prefAlert", "5").putBoolean("prefTTS", true).commit();
		shadowOf(m).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), null);
		assertEquals(Main.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		ScheduledAlarm alarm = shadowOf((AlarmManager) m.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
		// 300,000 ms is 5 minutes of 60,000 ms before the pass starts; get(0) relies on ISS being
		// the only alert.
		assertEquals(iss.calStart.getTimeInMillis() - 300000, alarm.triggerAtTime);
		Intent i = shadowOf(alarm.operation).getSavedIntent();
		// The receiver is run by hand with the intent that the alarm holds.
		new com.seltevia.predisatpro.AlarmReceiver().onReceive(ctx(), i);
		assertEquals("In 5 minutes: ISS", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("In 5 minutes: ISS", shadowOf(nm).getAllNotifications().get(0).tickerText);
		// Speech goes through a started service that gets the countdown words as the extra count.
		Intent say = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("in 5 minutes", say.getStringExtra("count"));
		// the speech service is still up when a second alert comes
		ServiceController<AlarmReceiver.TTS> tts = Robolectric.buildService(AlarmReceiver.TTS.class, say).create();
		assertEquals(Service.START_REDELIVER_INTENT, tts.get().onStartCommand(say, 0, 1));
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// Speaking waits for a successful init; the words spoken are the count, a colon and the
		// event's name.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("in 5 minutes: ISS", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// The same intent, now with another event, sent to the running service is spoken with the
		// count unchanged.
		say.putExtra("event", pass("HST", 10));
		tts.withIntent(say).startCommand(0, 2);
		assertEquals("in 5 minutes: HST", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		((AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// With the ringer silent, the receiver starts no speech service.
		new com.seltevia.predisatpro.AlarmReceiver().onReceive(ctx(), i);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void exportWritesSightingsHeaderFirstAnEmptyListOnlyToasts() throws Exception {
		Main m = main();
		ListSaved.addSave(SaveType.SIGHT, Type.PASS, pass("ISS", -60));
		PreferenceActivity p = next(m, R.id.menu_prefs);
		Preference export = p.findPreference("export");
		export.getOnPreferenceClickListener().onPreferenceClick(export);
		File dir = new File(Environment.getExternalStorageDirectory(), "predisat");
		// The export file is expected to be the only entry in predisat and named for pass
		// sightings; its first line is the tab-separated, quoted header and the second is the ISS
		// row.
		File csv = new File(dir, dir.list()[0]);
		assertTrue(csv.getName().startsWith("sightings_passes_"));
		assertTrue(Files.readAllLines(csv.toPath()).get(0).startsWith("\"end_azimuth\"\t\"end_elevation\""));
		assertTrue(Files.readAllLines(csv.toPath()).get(1).contains("\"ISS\""));
		assertEquals(1, dir.list().length);
		// With no flare sightings, no second file is written and only a toast shows.
		assertEquals("No flare sightings to export", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nightModeRestartsTintedAndAboutNamesTheApp() throws Exception {
		Main m = main();
		shadowOf(m).clickMenuItem(R.id.menu_about);
		assertEquals("About PrediSat Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Night mode finishes this Main and starts a new one; only the new one tints the first
		// layer of the button background.
		Main n = next(m, R.id.menu_night);
		assertTrue(m.isFinishing());
		assertNull(((LayerDrawable) m.findViewById(R.id.btnHA).getBackground()).getDrawable(0).getColorFilter());
		assertNotNull(((LayerDrawable) n.findViewById(R.id.btnHA).getBackground()).getDrawable(0).getColorFilter());
	}
}
