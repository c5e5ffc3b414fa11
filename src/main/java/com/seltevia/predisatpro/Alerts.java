/*
 * Extends the library alert screen with this app's Common and decides which sighting items appear
 * in an event's context menu.
 */
package com.seltevia.predisatpro;

import android.view.ContextMenu;

import java.util.Calendar;
import java.util.HashMap;

public class Alerts extends com.seltevia.predisatlib.Alerts {
	@Override
	protected Common newCommon() {
        return new Common(this);
    }

	@Override
    protected void menuSighting(ContextMenu menu, HashMap<String, Object> event) {
        // Any result other than -1 shows the remove item, and a non-negative result is also the
        // list index refreshed with the current event.
        int checkedList = common.checkEventExist(sightingList, event, eventType, 2);
        if (checkedList != -1) {
            menu.findItem(R.id.ctxtRmSighting).setVisible(true);
            //Update if already on list
            if (checkedList >= 0) sightingList.set(checkedList, event);
        } else if (System.currentTimeMillis() > ((Calendar) event.get(sCal)).getTimeInMillis() - 120000) {
            // Adding is offered only once the current time is later than 120000 ms (two minutes)
            // before the event's start.
            menu.findItem(R.id.ctxtAddSighting).setVisible(true);
            if (saveType == 1) menu.findItem(R.id.ctxtAddSighting).setTitle(R.string.move_to_sight);
        }
    }
}
