package com.seltevia.predisatlib;

import java.util.Calendar;

/**
 * The magnitude at the flare's centre and the distance to it are kept as the site's text.
 */
public class EventFlare extends Event {
	public Calendar cal;
	public int alt;
	public String dir, magCenter, distToCenter;

	public EventFlare() {
		type = Type.FLARE;
	}

	@Override
	public Calendar getCalendarStart() {
		return cal;
	}
}
