/*
 * Keeps one static SQLiteOpenHelper for "events.db". onCreate makes one table for each save type
 * and event type. getPasses and getFlares read a whole table, in insert order, into new events,
 * and setPasses and setFlares rewrite a whole table. Column positions in the COLS strings must
 * match the indexes used by read, cal and the row arrays, so changing a column means changing all
 * of them. open must run before the other static calls, which all go through helper.
 */
package com.seltevia.predisatlib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Event.Type;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Saved alerts and sightings, a table per save type and event type. Times are kept in ms with the
 * zone of the event's start.
 */
public class Database extends SQLiteOpenHelper {
	/**
	 * Shared columns, indexes 0 to 5. The zone ID at index 5 is what cal() reads.
	 */
	private static final String COLS = "name, magnitude, satId, url, satUrl, zone, ";
	/**
	 * Pass times and positions follow at indexes 6 to 14.
	 */
	private static final String PASS_COLS = COLS + "calStart, calMax, calEnd, sAlt, mAlt, eAlt, sAz, mAz, eAz";
	/**
	 * The flare columns follow at indexes 6 to 10.
	 */
	private static final String FLARE_COLS = COLS + "cal, alt, dir, magCenter, distToCenter";
	/**
	 * The single helper for the process; open replaces it.
	 */
	private static Database helper;
	private final Context context;

	private Database(Context context) {
		super(context, "events.db", null, 1);
		this.context = context;
	}

	/**
	 * Called by Common with the application context; opens a new helper when that context changes.
	 */
	static void open(Context context) {
		// Compares contexts by identity.
		if (helper == null || helper.context != context) {
			// Closes the old helper before the new one takes its place.
			closeDb();
			helper = new Database(context);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Two save types times two event types gives four tables.
		for (SaveType saveType : SaveType.values()) {
			db.execSQL("CREATE TABLE " + getTable(saveType, Type.PASS) + " (" + PASS_COLS + ")");
			db.execSQL("CREATE TABLE " + getTable(saveType, Type.FLARE) + " (" + FLARE_COLS + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	static String getTable(SaveType saveType, Type type) {
		// For example, ALERT with PASS gives "alert_pass".
		return (saveType + "_" + type).toLowerCase(Locale.US);
	}

	private static Cursor query(SaveType saveType, Type type, String cols) {
		// Sorting by rowid returns rows in insertion order, which setEvents makes the list's
		// order.
		return helper.getWritableDatabase().rawQuery("SELECT " + cols + " FROM " + getTable(saveType, type) + " ORDER BY rowid", null);
	}

	/**
	 * Fills the shared fields from columns 0 to 4.
	 */
	private static void read(Cursor c, Event e) {
		e.name = c.getString(0);
		e.magnitude = c.getFloat(1);
		e.satId = c.getInt(2);
		e.url = c.getString(3);
		e.satUrl = c.getString(4);
	}

	private static Calendar cal(Cursor c, int col) {
		// Builds the Calendar in the zone saved in column 5. Java's TimeZone.getTimeZone gives GMT
		// for an unknown ID.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(c.getString(5)));
		cal.setTimeInMillis(c.getLong(col));
		return cal;
	}

	static ArrayList<EventPass> getPasses(SaveType saveType) {
		ArrayList<EventPass> list = new ArrayList<EventPass>();
		Cursor c = query(saveType, Type.PASS, PASS_COLS);
		while (c.moveToNext()) {
			EventPass e = new EventPass();
			read(c, e);
			// All three pass times share the zone saved with calStart.
			e.calStart = cal(c, 6);
			e.calMax = cal(c, 7);
			e.calEnd = cal(c, 8);
			e.sAlt = c.getInt(9);
			e.mAlt = c.getInt(10);
			e.eAlt = c.getInt(11);
			e.sAz = c.getString(12);
			e.mAz = c.getString(13);
			e.eAz = c.getString(14);
			list.add(e);
		}
		c.close();
		return list;
	}

	static ArrayList<EventFlare> getFlares(SaveType saveType) {
		ArrayList<EventFlare> list = new ArrayList<EventFlare>();
		Cursor c = query(saveType, Type.FLARE, FLARE_COLS);
		while (c.moveToNext()) {
			EventFlare e = new EventFlare();
			read(c, e);
			e.cal = cal(c, 6);
			e.alt = c.getInt(7);
			e.dir = c.getString(8);
			e.magCenter = c.getString(9);
			e.distToCenter = c.getString(10);
			list.add(e);
		}
		c.close();
		return list;
	}

	/**
	 * Replaces the table's rows with the list, in its order.
	 */
	private static void setEvents(String table, String cols, ArrayList<Object[]> rows) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The delete and all the inserts are committed together when endTransaction runs after
		// setTransactionSuccessful.
		db.beginTransaction();
		db.delete(table, null, null);
		for (Object[] row : rows)
			db.execSQL("INSERT INTO " + table + " (" + cols + ") VALUES (" + cols.replaceAll("\\w+", "?") + ")", row);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	static void setPasses(SaveType saveType, ArrayList<EventPass> list) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (EventPass e : list)
			rows.add(new Object[] {e.name, e.magnitude, e.satId, e.url, e.satUrl, e.calStart.getTimeZone().getID(),
					e.calStart.getTimeInMillis(), e.calMax.getTimeInMillis(), e.calEnd.getTimeInMillis(), e.sAlt, e.mAlt, e.eAlt, e.sAz, e.mAz, e.eAz});
		setEvents(getTable(saveType, Type.PASS), PASS_COLS, rows);
	}

	static void setFlares(SaveType saveType, ArrayList<EventFlare> list) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (EventFlare e : list)
			rows.add(new Object[] {e.name, e.magnitude, e.satId, e.url, e.satUrl, e.cal.getTimeZone().getID(),
					e.cal.getTimeInMillis(), e.alt, e.dir, e.magCenter, e.distToCenter});
		setEvents(getTable(saveType, Type.FLARE), FLARE_COLS, rows);
	}

	static void clearEvents(String table) {
		helper.getWritableDatabase().delete(table, null, null);
	}

	static void closeDb() {
		if (helper != null) helper.close();
	}
}
