/*
 * A pass, with time, altitude and azimuth at its start, maximum and end. Its start is calStart.
 */
package com.seltevia.predisatlib;

import java.util.Calendar;

public class EventPass extends Event {
	public Calendar calStart, calMax, calEnd;
	public int sAlt, mAlt, eAlt;
	public String sAz, mAz, eAz;

	public EventPass() {
		type = Type.PASS;
	}

	@Override
	public Calendar getCalendarStart() {
		return calStart;
	}
}
