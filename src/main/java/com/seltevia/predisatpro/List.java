/*
 * Extends the library event list with sighting menu rules, ten-day IDs stored as a space-separated
 * preference string, and automatic alerts for future events at or below a magnitude threshold.
 * Menu and alert steps modify the shared saved lists held by ListSaved.
 */
package com.seltevia.predisatpro;

import android.view.ContextMenu;

import com.seltevia.predisatlib.Event;

import java.util.ArrayList;
import java.util.Calendar;

public class List extends com.seltevia.predisatlib.List {
	@Override
	protected Common newCommon() {
		return new Common(this);
	}

	@Override
	protected void menuSighting(ContextMenu menu, Event event) {
		// Remove sighting
		int check = common.checkEventExist(event, Common.SaveType.SIGHT, eventType);
		// A result of 0 or more is used as the index of the stored copy, which is replaced by this
		// event; other values except -1 still count as saved but replace nothing.
		if (check >= 0)
			((ArrayList<Event>) ListSaved.getList(Common.SaveType.SIGHT, eventType)).set(check, event);
		if (check != -1) {
			menu.findItem(R.id.ctxtRmSighting).setVisible(true);
			if (check >= 0)
				((ArrayList<Event>) ListSaved.getList(Common.SaveType.SIGHT, eventType)).set(check, event);
			return;
		// Add sighting
		} else if (System.currentTimeMillis() > event.getCalendarStart().getTimeInMillis() - 120000L) {
			menu.findItem(R.id.ctxtAddSighting).setVisible(true);
			if (ListSaved.getList(Common.SaveType.ALERT, eventType).contains(event)) {
				menu.findItem(R.id.ctxtAddSighting).setTitle(R.string.move_alert_to_sight);
			}
			return;
		}
	}

	@Override
	protected void menuTenDay(ContextMenu menu, Event event) {
		super.menuTenDay(menu, event);
		menu.findItem(R.id.ctxtAdd10day).setTitle(R.string.add_10day);
	}

	@Override
	protected void addTenDay(int id, String name) {
		ArrayList<Integer> passTenDays = getTenDayIds();
		if(!passTenDays.contains(id)){
			passTenDays.add(id);
			saveTenDayIds(passTenDays);
			common.toast(String.format(getString(R.string.added_10day_s1_d2, name, id)));
		}
	}

	@Override
	protected void remTenDay(int id, String name) {
		ArrayList<Integer> passTenDays = getTenDayIds();
		// Removes every duplicate of the ID with one toast per removal, and saves even when
		// nothing was removed.
		while (passTenDays.contains(id)) {
			passTenDays.remove(Integer.valueOf(id));
			common.toast(String.format(getString(R.string.removed_10day_s1_d2, name, id)));
		}
		saveTenDayIds(passTenDays);
	}

	/**
	 * Joins IDs with single spaces, e.g. [25544, 20580] becomes "25544 20580".
	 */
	private static void saveTenDayIds(ArrayList<Integer> passTenDays) {
		String newStr = "";
		for (int i = 0; i < passTenDays.size(); i++) {
			if (newStr.length() > 0) newStr += " ";
			newStr += passTenDays.get(i);
		}
		Common.prefs.edit().putString("passTenDays", newStr).commit();
	}

	@Override
	protected void autoAlerts() {
		// -100 stays when the preference is missing or not a number, so only events of magnitude
		// -100 or less would qualify.
		float autoMag = -100;
		try {
			if (eventType == Event.Type.PASS) {
				autoMag = Float.parseFloat(Common.prefs.getString("prefPassAlertMag", "-100"));
			} else {
				autoMag = Float.parseFloat(Common.prefs.getString("prefFlareAlertMag", "-100"));
			}
		} catch (NumberFormatException e) {}
		// Size before the loop; the difference afterwards is the count of added alerts, e.g. 3
		// before and 5 after toasts 2.
		int i = ListSaved.getList(Common.SaveType.ALERT, eventType).size();
		for (Event event : getList()) {
			if (event.getCalendarStart().after(Calendar.getInstance())) {
				int check = common.checkEventExist(event, Common.SaveType.ALERT, eventType);
				// Only future events count: an unsaved one at or below the threshold is appended,
				// a saved one is refreshed in place.
				if (check == -1 && event.magnitude <= autoMag) {
					((ArrayList<Event>) ListSaved.getList(Common.SaveType.ALERT, eventType)).add(event);
					continue;
				} else if (check >= 0)
					((ArrayList<Event>) ListSaved.getList(Common.SaveType.ALERT, eventType)).set(check, event);
			}
		}
		Common.sortList(ListSaved.getList(Common.SaveType.ALERT, eventType), false);
		i = ListSaved.getList(Common.SaveType.ALERT, eventType).size() - i;
		if (i > 0)
			common.toast(String.format(getString(R.string.alerts_created_d1_events_mag_s2_brighter, i, autoMag)));
	}
}
