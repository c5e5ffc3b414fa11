package com.seltevia.predisatlib;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A pass or flare. Links are relative to the site's root. Two events are equal when type, name
 * and start match, so saved copies read back from the database still match.
 */
public class Event implements Serializable {
	public enum Type {PASS, FLARE}
	public Type type;
	public String name;
	public float magnitude;
	public int satId;
	public String url, satUrl;

	public Calendar getCalendarStart() {
		return null;
	}

	public String getUri() {
		return url;
	}

	public String getSatUri() {
		return satUrl;
	}

	public String getUrlHeight() {
		return "height.asp?SatID=" + satId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Event)) return false;
		Event e = (Event) o;
		return type == e.type && name.equals(e.name) && getCalendarStart().getTimeInMillis() == e.getCalendarStart().getTimeInMillis();
	}

	@Override
	public int hashCode() {
		return name.hashCode() + (int) getCalendarStart().getTimeInMillis();
	}
}
