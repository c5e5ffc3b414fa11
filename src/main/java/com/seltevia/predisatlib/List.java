/*
 * onCreate sets up the list and then starts a worker thread. That thread runs download, which
 * reads the pages and turns their table rows into events through parse, and the result is handed
 * to show on the UI thread. The context menu adds or removes alerts and sightings through
 * ListSaved, and rebuilds the alarms through newAlertBuilder after each alert change.
 * menuSighting, addTenDay, remTenDay and autoAlerts are empty hooks for a subclass.
 */
package com.seltevia.predisatlib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Event.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pass or flare list ("type" extra) read from the prediction site for the saved coordinates
 * and the settings, with the ten-day passes of the chosen satellites among the passes. The last
 * lists are kept in prefsExtra and shown when the site can't be reached.
 */
public class List extends Activity {
	/**
	 * The last list for each type, shared by every instance. It is only touched inside the
	 * synchronized loadCache and saveCache.
	 */
	private static final EnumMap<Type, ArrayList<Event>> cache = new EnumMap<Type, ArrayList<Event>>(Type.class);
	/**
	 * CELL captures each td's inner HTML one cell at a time, since its match is non-greedy. LINK
	 * captures each href value in page order.
	 */
	private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.CASE_INSENSITIVE), LINK = Pattern.compile("href=\"([^\"]*)\"");
	protected Common common;
	protected Type eventType;
	private ArrayList<Event> list = new ArrayList<Event>();
	private Adapter adapter;

	protected Common newCommon() {
		return new Common(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, since Common's constructor sets the static prefs that the
		// rest of the screen reads.
		common = newCommon();
		super.onCreate(savedInstanceState);
		eventType = (Type) getIntent().getSerializableExtra("type");
		setContentView(R.layout.list);
		adapter = new Adapter(this, eventType);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row starts the countdown to that event.
				new Common.CDTimer(List.this, (Event) adapter.getItem(position));
			}
		});
		registerForContextMenu(lv);
		AdHandler.init(this);
		// The network is read on a worker thread, and the view is changed only inside
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Event> events = download();
				runOnUiThread(new Runnable() {
					public void run() {
						show(events);
					}
				});
			}
		}).start();
	}

	public ArrayList<Event> getList() {
		return list;
	}

	/**
	 * Null when a page can't be read or parsed. Period "all" merges the evening and morning pages.
	 */
	private ArrayList<Event> download() {
		SharedPreferences values = getSharedPreferences("valuePref", MODE_PRIVATE);
		String tz = Common.prefs.getString(getString(R.string.key_prefTz), "GMT");
		// For example, lat 51.5, lon -0.1, alt 20 and tz GMT give
		// "&lat=51.5&lng=-0.1&alt=20.0&tz=GMT", since the values are floats.
		String loc = "&lat=" + values.getFloat("prefLat", 0) + "&lng=" + values.getFloat("prefLon", 0) + "&alt=" + values.getFloat("prefAlt", 0) + "&tz=" + tz;
		String period = Common.prefs.getString(getString(R.string.key_prefPeriod), "pm");
		String allsats = "allsats.asp?Mag=" + Common.prefs.getString(getString(R.string.key_prefMag), "4") + loc;
		TimeZone zone = TimeZone.getTimeZone(tz);
		try {
			ArrayList<Event> events;
			if (eventType == Type.FLARE) {
				events = parse(read("iridium.asp?Dur=" + Common.prefs.getString(getString(R.string.key_prefDays), "7") + loc), Type.FLARE, true, zone);
			} else {
				// "pm" reads only the evening page and "am" only the morning one. Any other value,
				// such as "all", reads both.
				events = period.equals("am") ? new ArrayList<Event>() : parse(read(allsats), Type.PASS, false, zone);
				if (!period.equals("pm")) events.addAll(parse(read(allsats + "&AM=T"), Type.PASS, false, zone));
				// A ten-day pass is added unless an equal event (same type, name and start) is
				// already listed.
				for (int id : getTenDayIds())
					for (Event event : parse(read("passes.asp?satid=" + id + loc), Type.PASS, true, zone))
						if (!events.contains(event)) events.add(event);
				// Sorting by start puts the ten-day passes in their place among the others.
				Common.sortList(events, false);
			}
			// The cache is only replaced after every page was read and parsed.
			saveCache(eventType, events);
			return events;
		} catch (Exception e) {
			// Any failure, including one bad page, discards the whole download, so show falls back
			// to the cache.
			return null;
		}
	}

	private static String read(String page) throws Exception {
		URLConnection connection = new URL("http://heavens-above.com/" + page).openConnection();
		if (Common.userAgent != null) connection.setRequestProperty("User-Agent", Common.userAgent);
		// The "\\A" delimiter makes next() return the whole response as one token.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Rows after the column titles, until a row with a missing cell. Dated rows (flares, ten-day
	 * passes) start with "dd MMM"; a pass time without a date is the first such time of day from
	 * the page's Start on.
	 */
	public static ArrayList<Event> parse(String page, Type type, boolean dated, TimeZone zone) throws Exception {
		Calendar start = header(page, "Start:", zone), end = header(page, "End:", zone);
		ArrayList<Event> events = new ArrayList<Event>();
		// Dated rows have a date in their first cell, which shifts every pass column by one.
		int o = dated ? 1 : 0;
		// Splitting at the first "</th></tr>" (limit 2) keeps only the rows after the column
		// titles. A page without that marker throws here, and download then returns null.
		for (String row : page.split("(?i)</th></tr>", 2)[1].split("</tr>")) {
			ArrayList<String> c = new ArrayList<String>(), links = new ArrayList<String>();
			for (Matcher m = CELL.matcher(row); m.find(); )
				c.add(m.group(1).replaceAll("<[^>]*>", "").replace("&#176;", "\u00b0").trim());
			for (Matcher m = LINK.matcher(row); m.find(); )
				links.add(m.group(1));
			// Stops at the first short row. A pass needs 11 cells (12 when dated) and a flare
			// needs 8.
			if (c.size() < (type == Type.PASS ? 11 + o : 8)) break;
			// Undated rows count from the page's Start.
			Calendar day = start;
			if (dated) {
				day = cal("dd MMM yyyy", c.get(0) + " " + start.get(Calendar.YEAR), zone);
				// When the window spans a new year, a row dated January to June belongs to End's
				// year. A January row under a December Start is therefore parsed in Start's year,
				// then moved to End's year.
				if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR) && day.get(Calendar.MONTH) < Calendar.JULY)
					day.set(Calendar.YEAR, end.get(Calendar.YEAR));
			}
			Event event;
			if (type == Type.PASS) {
				EventPass p = new EventPass();
				p.name = c.get(o);
				p.magnitude = Float.parseFloat(c.get(o + 1));
				// Each time is chained to the one before it, so a pass running over midnight puts
				// its maximum or end on the next day.
				p.calStart = next(day, c.get(o + 2));
				// Only the digits are kept, so "45°" gives 45.
				p.sAlt = Integer.parseInt(c.get(o + 3).replaceAll("\\D", ""));
				// All whitespace is removed from the azimuth.
				p.sAz = c.get(o + 4).replaceAll("\\s+", "");
				p.calMax = next(p.calStart, c.get(o + 5));
				p.mAlt = Integer.parseInt(c.get(o + 6).replaceAll("\\D", ""));
				p.mAz = c.get(o + 7).replaceAll("\\s+", "");
				p.calEnd = next(p.calMax, c.get(o + 8));
				p.eAlt = Integer.parseInt(c.get(o + 9).replaceAll("\\D", ""));
				p.eAz = c.get(o + 10).replaceAll("\\s+", "");
				// In pass rows the satellite link comes first and the pass link second; flare rows
				// have them the other way round.
				p.satUrl = links.get(0);
				p.url = links.get(1);
				event = p;
			} else {
				EventFlare f = new EventFlare();
				f.cal = next(day, c.get(1));
				f.magnitude = Float.parseFloat(c.get(2));
				f.alt = Integer.parseInt(c.get(3).replaceAll("\\D", ""));
				// Removes the spaces before a closing parenthesis.
				f.dir = c.get(4).replaceAll("\\s+\\)", ")");
				f.distToCenter = c.get(5);
				f.magCenter = c.get(6);
				f.name = c.get(7);
				f.url = links.get(0);
				f.satUrl = links.get(1);
				event = f;
			}
			// The id is all digits of satUrl joined; a link whose only digits are 12345 gives
			// 12345.
			event.satId = Integer.parseInt(event.satUrl.replaceAll("\\D", ""));
			events.add(event);
		}
		return events;
	}

	// "Start:" or "End:" as "HH:mm, dd MMMM, yyyy" (flares: "HH:mm, EEEE, dd MMMM, yyyy").
	private static Calendar header(String page, String label, TimeZone zone) throws Exception {
		// Group 2 is the optional weekday found on flare pages. If the label is missing, find
		// fails and group() throws, which ends the parse.
		Matcher m = Pattern.compile(label + "\\s*</td><td>(\\d+:\\d+), (\\w+, )?(\\d+ \\w+), (\\d+)").matcher(page);
		m.find();
		// The time, the day with the month name, and the year are joined with spaces and without
		// the commas to fit the pattern.
		return cal("HH:mm dd MMMM yyyy", m.group(1) + " " + m.group(3) + " " + m.group(4), zone);
	}

	private static Calendar cal(String pattern, String text, TimeZone zone) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		sdf.setTimeZone(zone);
		Calendar cal = Calendar.getInstance(zone);
		cal.setTime(sdf.parse(text));
		return cal;
	}

	// The first time of day "HH:mm:ss" not before after.
	private static Calendar next(Calendar after, String time) {
		// Works on a clone, so the caller's Calendar is left unchanged.
		Calendar cal = (Calendar) after.clone();
		String[] t = time.split(":");
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
		// With after at 23:50 and time "00:05:00", the same date's 00:05 is earlier, so the result
		// moves to 00:05 the next day.
		if (cal.before(after)) cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * Reads the last lists kept by saveCache, once per process unless force is true.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void loadCache(boolean force) {
		for (Type type : Type.values()) {
			if (force || !cache.containsKey(type)) {
				try {
					// Each entry is a Base64 text of a serialized list. A missing or unreadable
					// entry leaves an empty list for that type.
					cache.put(type, (ArrayList<Event>) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(Common.prefsExtra.getString("cache" + type, ""), Base64.DEFAULT))).readObject());
				} catch (Exception e) {
					cache.put(type, new ArrayList<Event>());
				}
			}
		}
	}

	private static synchronized void saveCache(Type type, ArrayList<Event> events) throws Exception {
		cache.put(type, events);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(events);
		out.close();
		// Serialized and Base64-encoded because preferences store only strings.
		Common.prefsExtra.edit().putString("cache" + type, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
	}

	/**
	 * Shows the downloaded events, or the cache when events is null; then the auto alerts, saved
	 * and scheduled when they changed the alert list.
	 */
	private void show(ArrayList<Event> events) {
		if (events == null) {
			// With force false, a list already in memory is kept.
			loadCache(false);
			events = cache.get(eventType);
			common.toast(getString(R.string.list_from_cache));
		}
		adapter.setData(list = events);
		// Copied before autoAlerts runs, so that equals can detect any change it makes to the
		// alert list.
		ArrayList<Event> alerts = new ArrayList<Event>(ListSaved.getList(SaveType.ALERT, eventType));
		autoAlerts();
		if (!alerts.equals(ListSaved.getList(SaveType.ALERT, eventType))) {
			ListSaved.saveList(SaveType.ALERT, eventType);
			common.newAlertBuilder();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_menu, menu);
		Event event = (Event) adapter.getItem(((AdapterContextMenuInfo) menuInfo).position);
		// Shows exactly one of add or remove alert. checkEventExist matches a saved alert starting
		// within 10 s of this event.
		menu.findItem(common.checkEventExist(event, SaveType.ALERT, eventType) == -1 ? R.id.ctxtAddAlert : R.id.ctxtRmAlert).setVisible(true);
		menuSighting(menu, event);
		menuTenDay(menu, event);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Event event = (Event) adapter.getItem(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		int id = item.getItemId();
		if (id == R.id.ctxtEventDet) {
			common.browser(event.getUri());
		} else if (id == R.id.ctxtSatDet) {
			common.browser(event.getSatUri());
		} else if (id == R.id.ctxtHeight) {
			common.browser(event.getUrlHeight());
		} else if (id == R.id.ctxtAddAlert) {
			ListSaved.addSave(SaveType.ALERT, eventType, event);
			common.newAlertBuilder();
			common.toast(getString(R.string.alert_added_s1, event.name));
		} else if (id == R.id.ctxtRmAlert) {
			// The saved alert may start a few seconds apart from this event.
			ListSaved.removeSave(SaveType.ALERT, eventType, ListSaved.getList(SaveType.ALERT, eventType).get(common.checkEventExist(event, SaveType.ALERT, eventType)));
			common.newAlertBuilder();
			common.toast(getString(R.string.alert_removed_s1, event.name));
		} else if (id == R.id.ctxtAddSighting) {
			ListSaved.addSave(SaveType.SIGHT, eventType, event);
			// Saving a sighting also takes the event out of the alerts. The alarms are rebuilt
			// only when an alert was actually removed.
			boolean moved = ListSaved.removeSave(SaveType.ALERT, eventType, event);
			if (moved) common.newAlertBuilder();
			common.toast(getString(moved ? R.string.moved_to_sight_s1 : R.string.sight_added_s1, event.name));
		} else if (id == R.id.ctxtRmSighting) {
			ListSaved.removeSave(SaveType.SIGHT, eventType, event);
			common.toast(getString(R.string.sight_removed_s1, event.name));
		} else if (id == R.id.ctxtAdd10day) {
			addTenDay(event.satId, event.name);
		} else if (id == R.id.ctxtRm10day) {
			remTenDay(event.satId, event.name);
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Empty hook; a subclass shows the sighting items here.
	 */
	protected void menuSighting(ContextMenu menu, Event event) {}

	protected void menuTenDay(ContextMenu menu, Event event) {
		// Shows remove when the satellite is already among the ten-day ids, and add otherwise.
		menu.findItem(getTenDayIds().contains(event.satId) ? R.id.ctxtRm10day : R.id.ctxtAdd10day).setVisible(true);
	}

	/**
	 * Empty hooks; a subclass saves or removes the ten-day satellite here.
	 */
	protected void addTenDay(int id, String name) {}

	protected void remTenDay(int id, String name) {}

	/**
	 * The satellites whose ten-day passes join the pass list, saved space-separated in "passTenDays".
	 */
	protected ArrayList<Integer> getTenDayIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// "123 456" gives [123, 456]. Empty pieces, such as those from repeated spaces or an empty
		// setting, are skipped.
		for (String id : Common.prefs.getString("passTenDays", "").split(" "))
			if (id.length() > 0) ids.add(Integer.valueOf(id));
		return ids;
	}

	// Hook run after each load; pro.List makes the auto alerts here.
	protected void autoAlerts() {}
}
