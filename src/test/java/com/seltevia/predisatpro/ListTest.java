/*
 * Drives the pro List activity end to end against the PredictionSite stub. Each test routes HTTP
 * through the stub in setUp, opens a list from a Main button and waits for the worker thread to
 * fill it. The tests then check the parsed events, open long-press context menus by hand and
 * select items. Results are read back from toasts, started intents, scheduled alarms, default
 * SharedPreferences and the saved lists reloaded from the database. One test reads the cached list
 * with fetching made to fail, and one parses a page that has a broken row.
 */
package com.seltevia.predisatpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Event;
import com.seltevia.predisatlib.Event.Type;
import com.seltevia.predisatlib.EventFlare;
import com.seltevia.predisatlib.EventPass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TimeZone;

import site.PredictionSite;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
	/**
	 * One day in milliseconds, the unit for the time-window checks.
	 */
	private static final long DAY = 24 * 3600000;
	/**
	 * Taken when the test instance is built, before any request, so the stub's windows, which
	 * start at the current minute, begin no more than a minute before it.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		// Starts the local site once and points http.proxyHost and http.proxyPort at it, so every
		// page fetch in the test reaches the stub.
		PredictionSite.proxy();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// pro.Main's list button, then the list it starts, once the worker thread's events are shown
	private static List open(int button) throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListSaved.loadData(true); // the saved lists are static: read this test's database
		main.findViewById(button).performClick();
		List list = Robolectric.buildActivity(List.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waits up to about 5 s, idling the main looper, until the worker thread has delivered
		// rows.
		for (int i = 0; i < 500 && list.getList().isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return list;
	}

	// item id of row's context menu, built as a long press builds it
	private static MenuItem item(List list, int row, int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		// The position and id are both the row, which is what the menu code reads to pick the
		// event.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, row, row);
		menu.setCurrentMenuInfo(info);
		list.onCreateContextMenu(menu, list.findViewById(R.id.list), info);
		return menu.findItem(id);
	}

	private static void select(List list, int row, int id) {
		MenuItem item = item(list, row, id);
		// Fails the test if the menu would hide the item, rather than selecting a hidden entry.
		assertTrue(item.isVisible());
		list.onContextItemSelected(item);
	}

	private static ArrayList<? extends Event> saved(SaveType saveType) {
		// Reloads from the database, so the check sees what the menu action wrote and not only the
		// in-memory list.
		ListSaved.loadData(true);
		return ListSaved.getList(saveType, Type.PASS);
	}

	@Test
	public void passAndFlareListsFromTheSite() throws Exception {
		// With tz, an "all" period and a magnitude limit of 6, every satellite of the stub's
		// evening list passes the filter.
		prefs().edit().putString("prefTz", "Asia/Tokyo").putString("prefPeriod", "all").putString("prefMag", "6").commit();
		List list = open(R.id.btnListPass);
		assertTrue(list.getList().size() > 5);
		for (Event e : list.getList()) {
			EventPass p = (EventPass) e;
			// Each pass must start no more than a minute before now, reach its maximum after its
			// start and end within a day.
			assertTrue(p.calStart.getTimeInMillis() > now - 60000 && p.calMax.after(p.calStart) && p.calEnd.getTimeInMillis() < now + DAY);
		}
		// Row 0 of the adapter shows the first event's name in item1.
		TextView name = (TextView) ((ListView) list.findViewById(R.id.list)).getAdapter().getView(0, null, null).findViewById(R.id.item1);
		assertEquals(list.getList().get(0).name, name.getText().toString());
		list = open(R.id.btnListFlare);
		assertTrue(list.getList().size() >= 7);
		for (Event e : list.getList()) {
			EventFlare f = (EventFlare) e;
			// Each flare must fall within the next seven days and carry a direction such as 123°,
			// then a compass point in brackets.
			assertTrue(f.cal.getTimeInMillis() > now - 60000 && f.cal.getTimeInMillis() < now + 7 * DAY && f.dir.matches("\\d+\u00b0 \\(\\w+\\)"));
		}
	}

	@Test
	public void cachedListWhenOffline() throws Exception {
		ArrayList<Event> shown = open(R.id.btnListFlare).getList();
		List.loadCache(true); // as Main's preload reads it in a new process
		// With the proxy port set to 1, the next fetch fails to connect, so the list has to come
		// from the cache.
		System.setProperty("http.proxyPort", "1");
		List list = open(R.id.btnListFlare);
		assertEquals(shown, list.getList());
		assertEquals(list.getString(R.string.list_from_cache), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tenDaySatellitesJoinThePassList() throws Exception {
		// These two IDs are the ISS and HST in the stub, and each gets ten days of passes, one or
		// two per day.
		prefs().edit().putString("passTenDays", "25544 20580").commit();
		ArrayList<Event> events = open(R.id.btnListPass).getList();
		int later = 0;
		for (int i = 0; i < events.size(); i++) {
			long start = events.get(i).getCalendarStart().getTimeInMillis();
			// The merged list must stay sorted by start time.
			assertTrue(i == 0 || start >= events.get(i - 1).getCalendarStart().getTimeInMillis());
			if (events.get(i).satId == 20580 && start > now + DAY && start < now + 10 * DAY) later++;
		}
		// HST's one or two passes on each day strictly between one and ten days ahead give at
		// least 8 passes.
		assertTrue(later >= 8);
	}

	@Test
	public void menuOpensThePages() throws Exception {
		List list = open(R.id.btnListPass);
		int id = list.getList().get(0).satId;
		int[] items = {R.id.ctxtEventDet, R.id.ctxtSatDet, R.id.ctxtHeight};
		// The stub passes the satellite ID through to each page link; the detail link also carries
		// further query text after the "&".
		String[] pages = {"passdetails.asp?satid=" + id + "&", "satinfo.asp?SatID=" + id, "height.asp?SatID=" + id};
		for (int i = 0; i < 3; i++) {
			select(list, 0, items[i]);
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(com.seltevia.predisatlib.Browser.class.getName(), intent.getComponent().getClassName());
			assertTrue(intent.getStringExtra("url").startsWith(pages[i]));
		}
	}

	@Test
	public void menuAddsAndRemovesAnAlert() throws Exception {
		List list = open(R.id.btnListPass);
		int last = list.getList().size() - 1;
		Event e = list.getList().get(last);
		AlarmManager alarms = (AlarmManager) list.getSystemService(AlarmManager.class);
		// Before the alert is added, only Add is offered.
		assertFalse(item(list, last, R.id.ctxtRmAlert).isVisible());
		select(list, last, R.id.ctxtAddAlert);
		assertEquals("Alert added: " + e.name, ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(e), saved(SaveType.ALERT));
		// With prefAlert unset, the single alarm falls 5 minutes (300000 ms) before the pass
		// start.
		assertEquals(e.getCalendarStart().getTimeInMillis() - 5 * 60000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
		assertFalse(item(list, last, R.id.ctxtAddAlert).isVisible());
		select(list, last, R.id.ctxtRmAlert);
		assertEquals("Alert removed: " + e.name, ShadowToast.getTextOfLatestToast());
		assertTrue(saved(SaveType.ALERT).isEmpty());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void menuAddsMovesAndRemovesSightings() throws Exception {
		List list = open(R.id.btnListPass);
		Event e0 = list.getList().get(0), e1 = list.getList().get(1);
		// both passes under way, so sightings are offered
		e0.getCalendarStart().setTimeInMillis(now);
		e1.getCalendarStart().setTimeInMillis(now - 60000);
		select(list, 0, R.id.ctxtAddSighting);
		assertEquals("Sighting added: " + e0.name, ShadowToast.getTextOfLatestToast());
		select(list, 1, R.id.ctxtAddAlert);
		// Once the event is an alert, the sighting item is retitled as a move.
		assertEquals(list.getString(R.string.move_alert_to_sight), item(list, 1, R.id.ctxtAddSighting).getTitle().toString());
		select(list, 1, R.id.ctxtAddSighting);
		assertEquals(e1.name + " moved to sightings", ShadowToast.getTextOfLatestToast());
		assertTrue(saved(SaveType.ALERT).isEmpty());
		// A move drops the alert and appends the event to the sightings after e0.
		assertEquals(Arrays.asList(e0, e1), saved(SaveType.SIGHT));
		select(list, 0, R.id.ctxtRmSighting);
		assertEquals("Sighting of " + e0.name + " removed", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(e1), saved(SaveType.SIGHT));
	}

	@Test
	public void menuAddsAndRemovesATenDaySatellite() throws Exception {
		List list = open(R.id.btnListPass);
		Event e = list.getList().get(0);
		assertEquals(list.getString(R.string.add_10day), item(list, 0, R.id.ctxtAdd10day).getTitle().toString());
		select(list, 0, R.id.ctxtAdd10day);
		assertEquals(e.name + " (" + e.satId + ") added to 10-day passes", ShadowToast.getTextOfLatestToast());
		// The preference holds the space-separated satellite IDs as text, here just this one.
		assertEquals("" + e.satId, prefs().getString("passTenDays", null));
		assertFalse(item(list, 0, R.id.ctxtAdd10day).isVisible());
		select(list, 0, R.id.ctxtRm10day);
		assertEquals(e.name + " (" + e.satId + ") removed from 10-day passes", ShadowToast.getTextOfLatestToast());
		// Removing the only ID leaves an empty string, not null.
		assertEquals("", prefs().getString("passTenDays", null));
	}

	@Test
	public void autoAlertsAfterALoad() throws Exception {
		// ten days of the ISS (magnitude below 0) and of NOAA 19 (above 0)
		prefs().edit().putString("passTenDays", "25544 33591").putString("prefPassAlertMag", "0").commit();
		List list = open(R.id.btnListPass);
		ArrayList<? extends Event> alerts = saved(SaveType.ALERT);
		int bright = 0;
		for (Event e : list.getList()) {
			// An alert exists exactly for the events at or below magnitude 0.
			assertEquals(e.magnitude <= 0, alerts.contains(e));
			if (e.magnitude <= 0) bright++;
		}
		// ISS rows, at -2.5 ± 0.6, always qualify, giving 10 or more over ten days. NOAA 19 rows,
		// at 4.4 ± 0.6, never do, giving at least 10 rows that are not bright.
		assertTrue(bright >= 10 && bright < list.getList().size() - 9);
		assertEquals("Alerts created for " + bright + " events of magnitude 0.0 or brighter", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowWithAMissingCellEndsTheRows() throws Exception {
		// Fetches the raw flare page through the proxy, so the test parses the same markup the app
		// receives.
		String page = new Scanner(new URL("http://heavens-above.com/iridium.asp?Dur=7&lat=0&lng=0&alt=0&tz=GMT").openStream(), "UTF-8").useDelimiter("\\A").next();
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		ArrayList<Event> all = List.parse(page, Type.FLARE, true, gmt);
		// the third row (the page's sixth <tr>) loses its date cell
		ArrayList<Event> cut = List.parse(page.replaceFirst("((?:[\\s\\S]*?<tr>){6})<td>[^<]*</td>", "$1"), Type.FLARE, true, gmt);
		assertTrue(all.size() > 3);
		// Parsing keeps the two rows before the broken one and drops it and every later row, even
		// though more than three rows parse when nothing is cut.
		assertEquals(all.subList(0, 2), cut);
	}
}
