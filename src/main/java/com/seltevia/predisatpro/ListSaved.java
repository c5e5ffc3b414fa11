/*
 * Saved-list screen that builds the sighting context menu like List: remove and refresh when saved
 * as a sighting, otherwise offer adding from two minutes before the start.
 */
package com.seltevia.predisatpro;

import android.view.ContextMenu;

import com.seltevia.predisatlib.Event;
import com.seltevia.predisatlib.EventFlare;
import com.seltevia.predisatlib.EventPass;

public class ListSaved extends com.seltevia.predisatlib.ListSaved {

	@Override
	protected Common newCommon() {
		return new Common(this);
	}

	@Override
	protected void menuSighting(ContextMenu menu, Event event) {
		int checkedList = common.checkEventExist(event, Common.SaveType.SIGHT, eventType);
		// Remove sighting
		if (checkedList != -1) {
			menu.findItem(R.id.ctxtRmSighting).setVisible(true);
			// The stored copy is swapped for this one in the pass or flare list, chosen by event
			// type.
			if (checkedList >= 0) {
				if (eventType == Event.Type.PASS) listSightPass.set(checkedList, (EventPass) event);
				else listSightFlare.set(checkedList, (EventFlare) event);
			}
			return;
		// Add sighting
		} else if (System.currentTimeMillis() > event.getCalendarStart().getTimeInMillis() - 120000L) {
			menu.findItem(R.id.ctxtAddSighting).setVisible(true);
			if (saveType == Common.SaveType.ALERT) {
				menu.findItem(R.id.ctxtAddSighting).setTitle(R.string.move_to_sight);
			}
			return;
		}
	}
}
