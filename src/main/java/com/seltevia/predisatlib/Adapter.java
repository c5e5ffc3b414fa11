/*
 * Turns a list of events into list rows for one fixed type. getView inflates row_pass or
 * row_flare, builds that row's texts in display order and writes them into the item views by
 * index. setData swaps the whole list and asks the list view to redraw.
 */
package com.seltevia.predisatlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltevia.predisatlib.Event.Type;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Rows of passes (row_pass) or flares (row_flare), each showing one Event. Times show in the zone
 * of the event's Calendar.
 */
public class Adapter extends BaseAdapter {
	/**
	 * Text i of a row goes into ITEMS[i]. Passes fill all 11 items and flares the first 8, so each
	 * row layout must hold at least as many items as its type has texts.
	 */
	private static final int[] ITEMS = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8, R.id.item9, R.id.item10, R.id.item11};
	private final Context context;
	private final Type type;
	/**
	 * Starts empty, so getCount is 0 until setData is called.
	 */
	private ArrayList<? extends Event> list = new ArrayList<Event>();

	public Adapter(Context context, Type type) {
		this.context = context;
		this.type = type;
	}

	public void setData(ArrayList<? extends Event> list) {
		// The caller's list is kept by reference, not copied.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is; every text is set again below, so old values never
		// show through.
		if (view == null)
			view = LayoutInflater.from(context).inflate(type == Type.PASS ? R.layout.row_pass : R.layout.row_flare, parent, false);
		String[] texts;
		if (type == Type.PASS) {
			EventPass p = (EventPass) list.get(position);
			// Pass order: name, magnitude, then time, altitude and azimuth for the start, the
			// maximum and the end.
			texts = new String[] {p.name, Common.DF_MAG.format(p.magnitude), format("HH:mm:ss", p.calStart), p.sAlt + "\u00b0", p.sAz,
					format("HH:mm:ss", p.calMax), p.mAlt + "\u00b0", p.mAz, format("HH:mm:ss", p.calEnd), p.eAlt + "\u00b0", p.eAz};
		} else {
			EventFlare f = (EventFlare) list.get(position);
			// Flare order: date, time, magnitude, altitude, direction, distance to centre,
			// magnitude at centre, name.
			texts = new String[] {format("dd MMM", f.cal), format("HH:mm:ss", f.cal), Common.DF_MAG.format(f.magnitude), f.alt + "\u00b0",
					f.dir, f.distToCenter, f.magCenter, f.name};
		}
		for (int i = 0; i < texts.length; i++)
			((TextView) view.findViewById(ITEMS[i])).setText(texts[i]);
		return view;
	}

	/**
	 * Uses a new formatter in the Calendar's own zone. A calStart held in a zone two hours ahead
	 * of GMT shows that zone's clock, whatever the device zone is.
	 */
	private static String format(String pattern, Calendar cal) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	}
}
