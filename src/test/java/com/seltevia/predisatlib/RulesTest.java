/*
 * Checks the list rules in Common, ListSaved and Database that the pro app's alert and sighting
 * jobs rely on, using the pass, flare, main, next, text, tab and idle helpers from JobsTest.
 * Events are saved straight into the static lists, and then a pure method is called, the alerts
 * list is opened through Main, or Main is sent a result that rebuilds the alarms. Robolectric's
 * shadow AlarmManager lets the tests read which alarms were scheduled. The alert tests poll the
 * main looper, because the list fills on a worker thread.
 */
package com.seltevia.predisatlib;

import static com.seltevia.predisatlib.JobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Event.Type;
import com.seltevia.predisatpro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules the pro app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Joins the event names with single spaces, so an empty list gives an empty string and the
	 * order shows in one assertion.
	 */
	static String names(ArrayList<? extends Event> list) {
		String s = "";
		for (Event e : list) s += e.name + " ";
		return s.trim();
	}

	@Test
	public void sortListPutsAlertsSoonestFirstAndSightingsNewestFirst() {
		ArrayList<EventPass> list = new ArrayList<EventPass>(Arrays.asList(pass("B", 20), pass("A", -10), pass("C", 5)));
		// With false, the list comes out ascending by the helper's offset, A (-10), C (5), B (20);
		// true reverses that order.
		Common.sortList(list, false);
		assertEquals("A C B", names(list));
		Common.sortList(list, true);
		assertEquals("B C A", names(list));
	}

	@Test
	public void checkEventExistMatchesTheNameStartingWithin10s() {
		Common common = new Common(main());
		EventPass iss = pass("ISS", 10);
		ListSaved.addSave(SaveType.SIGHT, Type.PASS, pass("HST", 20));
		ListSaved.addSave(SaveType.SIGHT, Type.PASS, iss);
		EventPass e = pass("ISS", 10);
		e.calStart.setTimeInMillis(iss.calStart.getTimeInMillis() - 10000);
		// The match is the second saved entry, index 1 after HST, even though its start is exactly
		// 10 s earlier, so the 10 s window includes its edge.
		assertEquals(1, common.checkEventExist(e, SaveType.SIGHT, Type.PASS));
		// A matching event under another save type is not found.
		assertEquals(-1, common.checkEventExist(e, SaveType.ALERT, Type.PASS));
		e.calStart.setTimeInMillis(iss.calStart.getTimeInMillis() + 10001);
		// 10001 ms is one millisecond past the window.
		assertEquals(-1, common.checkEventExist(e, SaveType.SIGHT, Type.PASS));
		e.calStart = iss.calStart;
		e.name = "Iss";
		// The same start with a different case of name is no match, so names are compared
		// case-sensitively.
		assertEquals(-1, common.checkEventExist(e, SaveType.SIGHT, Type.PASS));
	}

	@Test
	public void autoRemoveDropsAlertsEndedLongerAgoThanTheSetting() throws Exception {
		Main m = main();
		Common.prefs.edit().putString("time_remove_old", "30").commit();
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("Old", -35));
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("Recent", -33));
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("Next", 60));
		ListSaved.addSave(SaveType.ALERT, Type.FLARE, flare("OldF", -31));
		ListSaved.addSave(SaveType.ALERT, Type.FLARE, flare("NewF", -29));
		ListSaved l = next(m, R.id.btnAlerts);
		// the worker thread removes, saves, then starts the countdown to the next alert
		for (int i = 0; i < 500 && text(l, R.id.textTime).isEmpty(); i++) {
			// Polls at most 500 times 10 ms, about 5 s, and idles the main looper each time so
			// posted UI work runs.
			Thread.sleep(10);
			idle();
		}
		assertEquals("Recent Next|NewF", names(Database.getPasses(SaveType.ALERT)) + "|" + names(Database.getFlares(SaveType.ALERT)));
		// The tab labels carry the counts left after removal.
		assertEquals("Passes (2) Flares (1)", tab(l, 0) + " " + tab(l, 1));
	}

	@Test
	public void openingTakesTheNearestFutureAlertOverAPastOne() throws Exception {
		Main m = main();
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("Past", -30));
		ListSaved.addSave(SaveType.ALERT, Type.FLARE, flare("Soon", 30));
		ListSaved l = next(m, R.id.btnAlerts);
		idle();
		// Tab 1 holds flares: the future flare is chosen over the past pass, so the pass tab is
		// not selected.
		assertEquals(1, l.getTabHost().getCurrentTab());
		assertTrue(text(l, R.id.textTime).startsWith("Soon in "));
	}

	@Test
	public void eachLeadTimeGivesAnAlarmPerFutureAlertAndReplacesTheLastBuild() {
		Main m = main();
		EventPass p = pass("ISS", 30);
		EventFlare f = flare("Iri 7", 60);
		ListSaved.addSave(SaveType.ALERT, Type.PASS, p);
		ListSaved.addSave(SaveType.ALERT, Type.PASS, pass("Past", -30));
		ListSaved.addSave(SaveType.ALERT, Type.FLARE, f);
		Common.prefs.edit().putString("prefAlert", "x 5 10").commit();
		// Rebuilds the alarms from the changed prefAlert.
		m.onActivityResult(1, Activity.RESULT_OK, null);
		long ps = p.calStart.getTimeInMillis(), fs = f.cal.getTimeInMillis();
		// Each valid lead time, 10 and 5 minutes (600000 and 300000 ms), gives one alarm per
		// future alert. The token "x" and the past pass add none, and the times are sorted.
		assertEquals(Arrays.asList(ps - 600000, ps - 300000, fs - 600000, fs - 300000), alarms(m));
		Common.prefs.edit().putString("prefAlert", "5").commit();
		m.onActivityResult(1, Activity.RESULT_OK, null);
		// Only the 5-minute alarms remain, so the rebuild replaced the earlier set instead of
		// adding to it.
		assertEquals(Arrays.asList(ps - 300000, fs - 300000), alarms(m));
	}

	static ArrayList<Long> alarms(Activity a) {
		ArrayList<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			times.add(alarm.triggerAtTime);
		// Sorting makes the comparison independent of the order in which the shadow returns
		// alarms.
		Collections.sort(times);
		return times;
	}
}
