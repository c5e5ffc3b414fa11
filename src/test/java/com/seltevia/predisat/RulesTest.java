/*
 * Checks rules of Common and List without going through screens: the epoch time eventTime gives a
 * pass or a flare near the year's turn, the order and matching that List keeps in its alert list,
 * and List falling back to its cache file when the server does not answer. The list tests send
 * HTTP through the local PredictionSite proxy.
 */
package com.seltevia.predisat;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import site.PredictionSite;

/** The rules the jobs rest on: event times, the alert list's order and match, the list's cache. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Month is zero-based as in Calendar, so 11 is December and 0 is January; clear() also zeroes
	 * seconds and milliseconds, so results compare exactly.
	 */
	static Calendar gmt(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(year, month, day, hour, minute);
		return c;
	}

	static HashMap<String, Object> flare(String name, String date, String time, int startyear, int endyear) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("date", date);
		map.put("time", time);
		map.put("startyear", startyear);
		map.put("endyear", endyear);
		return map;
	}

	@Test
	public void eventTimeAcrossTheWindowAndTheYearsEnd() {
		Common common = new Common();
		HashMap<String, Object> pass = new HashMap<String, Object>();
		pass.put("calstart", gmt(2026, 11, 31, 20, 0));
		pass.put("calend", gmt(2027, 0, 1, 8, 0));
		pass.put("stime", "20:00:00");
		// The expected 18:00 lies 7,200,000 ms, the sum of the last two arguments, before stime's
		// 20:00.
		assertEquals(gmt(2026, 11, 31, 18, 0).getTimeInMillis(), common.eventTime(pass, 1, 3600000, 3600000));
		pass.put("stime", "01:15:00");
		// In a window from 20:00 on 31 Dec to 08:00 on 1 Jan, 01:15 falls after midnight, so it is
		// expected on 1 Jan 2027.
		assertEquals(gmt(2027, 0, 1, 1, 15).getTimeInMillis(), common.eventTime(pass, 1, 0, 0));
		// With years 2026 to 2027, "31 Dec" is expected in startyear and "02 Jan" in endyear; with
		// both years 2026, the January date stays in 2026.
		assertEquals(gmt(2026, 11, 31, 23, 59).getTimeInMillis(), common.eventTime(flare("I", "31 Dec", "23:59:00", 2026, 2027), 2, 0, 0));
		assertEquals(gmt(2027, 0, 2, 0, 30).getTimeInMillis(), common.eventTime(flare("I", "02 Jan", "00:30:00", 2026, 2027), 2, 0, 0));
		assertEquals(gmt(2026, 0, 2, 0, 30).getTimeInMillis(), common.eventTime(flare("I", "02 Jan", "00:30:00", 2026, 2026), 2, 0, 0));
	}

	@Test
	public void alertsKeepTimeOrderOnceAndMatchWithinTenSeconds() {
		PredictionSite.proxy();
		List l = JobsTest.list(R.id.btnListFlare);
		HashMap<String, Object> a = flare("A", "17 Dec", "20:00:00", 2026, 2026), b = flare("B", "17 Dec", "21:00:00", 2026, 2026),
				c = flare("C", "18 Dec", "01:00:00", 2026, 2026);
		l.alertsList = new ArrayList<HashMap<String, Object>>();
		// D falls at B's time, so it is not added
		for (HashMap<String, Object> map : Arrays.asList(c, a, b, flare("D", "17 Dec", "21:00:00", 2026, 2026))) {
			l.grouptmp = map;
			l.sortAlerts();
		}
		// Expected in time order A, B, C, though C was added first.
		assertEquals(Arrays.asList(a, b, c), new Common().readEvents(l, 2, 1));
		// Same name, 9 s after A: A's row at index 0 is expected to be replaced by this map.
		HashMap<String, Object> near = flare("A", "17 Dec", "20:00:09", 2026, 2026);
		l.grouptmp = near;
		l.checkAlertExist();
		assertEquals(0, l.aDup);
		assertEquals(near, new Common().readEvents(l, 2, 1).get(0));
		assertTrue(ShadowToast.showedToast("Alert time updated for A"));
		// Both must miss: 20:00:19 is exactly 10 s from the stored 20:00:09, so ten seconds is not
		// a match, and B has a close time but not A's name.
		for (HashMap<String, Object> map : Arrays.asList(flare("A", "17 Dec", "20:00:19", 2026, 2026), flare("B", "17 Dec", "20:00:09", 2026, 2026))) {
			l.aDup = -1;
			l.grouptmp = map;
			l.checkAlertExist();
			assertEquals(-1, l.aDup);
		}
	}

	@Test
	public void listWithoutAnswerShowsTheCacheElseCloses() throws Exception {
		PredictionSite.proxy();
		List l = JobsTest.list(R.id.btnListFlare);
		String port = System.getProperty("http.proxyPort");
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
		// list's request through the proxy fails.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			List cached = JobsTest.list(R.id.btnListFlare);
			assertEquals(l.fillMaps, cached.fillMaps);
			assertTrue(ShadowToast.showedToast("No data received, loaded from cache."));
			// Without 2.tmp the list has neither an answer nor a cache, so it is expected to
			// finish.
			assertTrue(new File(l.getCacheDir(), "2.tmp").delete());
			assertTrue(JobsTest.list(R.id.btnListFlare).isFinishing());
			assertTrue(ShadowToast.showedToast("Error: No data received and no cache."));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
