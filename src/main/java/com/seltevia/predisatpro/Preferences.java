/*
 * Adds an export action to the library preferences screen: a click reloads the saved lists, makes
 * the predisat folder on external storage and writes sighted passes and sighted flares to two
 * timestamped tab-separated files. Each exporter uses the first sighting only to fix the header, a
 * TreeMap of column names in alphabetical order, then refills the same keys for every sighting,
 * the first included, so each row's values line up with the header. Each shows its own toast, so
 * one export can report twice.
 */
package com.seltevia.predisatpro;

import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.seltevia.predisatlib.EventFlare;
import com.seltevia.predisatlib.EventPass;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Preferences extends com.seltevia.predisatlib.Preferences {

	private File filePath = new File(Environment.getExternalStorageDirectory() + "/predisat");
	/**
	 * Event times are written with year, day, short English month name, 24-hour time and zone
	 * name.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy d MMM HH:mm:ss zzz", Locale.ENGLISH);
	/**
	 * Minute resolution: a second export in the same minute gets the same name, and FileWriter
	 * then overwrites that file.
	 */
	private SimpleDateFormat sdfFile = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);

	@Override
	protected Common newCommon() {
		return new Common(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findPreference("export").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ListSaved.loadData(false);
				// The result is not checked; if the folder cannot be made, creating or opening the
				// file throws an IOException and the failure toast is shown.
				filePath.mkdir();
				exportPasses();
				exportFlares();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	private void exportPasses() {
		File file;
		if (ListSaved.listSightPass.isEmpty()) {
			Toast.makeText(getBaseContext(), R.string.pass_sight_export_empty, Toast.LENGTH_LONG).show();
		} else {
			EventPass event = ListSaved.listSightPass.get(0);
			// Keys sort alphabetically, so columns run end_azimuth, end_elevation, end_time,
			// magnitude, max_azimuth, max_elevation, max_time, name, start_azimuth,
			// start_elevation, start_time, url_pass, url_satellite.
			Map<String, Object> map = new TreeMap<String, Object>();
			map.put("name", event.name);
			map.put("magnitude", Float.toString(event.magnitude));
			map.put("start_time", sdf.format(event.calStart.getTime()));
			// Elevations get a degree sign appended, e.g. 45 becomes "45°".
			map.put("start_elevation", Integer.toString(event.sAlt) + "°");
			map.put("start_azimuth", event.sAz);
			map.put("max_time", sdf.format(event.calMax.getTime()));
			map.put("max_elevation", Integer.toString(event.mAlt) + "°");
			map.put("max_azimuth", event.mAz);
			map.put("end_time", sdf.format(event.calEnd.getTime()));
			map.put("end_elevation", Integer.toString(event.eAlt) + "°");
			map.put("end_azimuth", event.eAz);
			// The url columns prefix each URI with a fixed site address.
			map.put("url_pass", "http://heavens-above.com/" + event.getUri());
			map.put("url_satellite", "http://heavens-above.com/" + event.getSatUri());
			Object[] oArray = map.keySet().toArray();
			file = new File(filePath, "sightings_passes_" + sdfFile.format(Calendar.getInstance().getTime()) + ".csv");
			try {
				file.createNewFile();
				// Fields are separated by tabs despite the .csv name.
				CSVWriter csv = new CSVWriter(new FileWriter(file), '\t');
				// The copy into String[] needs every map value to be a String, otherwise an
				// ArrayStoreException is thrown.
				csv.writeNext(Arrays.asList(oArray).toArray(new String[oArray.length]));
				for (int i = 0; i < ListSaved.listSightPass.size(); i++) {
					event = ListSaved.listSightPass.get(i);
					map.put("name", event.name);
					map.put("magnitude", Float.toString(event.magnitude));
					map.put("start_time", sdf.format(event.calStart.getTime()));
					map.put("start_elevation", Integer.toString(event.sAlt) + "°");
					map.put("start_azimuth", event.sAz);
					map.put("max_time", sdf.format(event.calMax.getTime()));
					map.put("max_elevation", Integer.toString(event.mAlt) + "°");
					map.put("max_azimuth", event.mAz);
					map.put("end_time", sdf.format(event.calEnd.getTime()));
					map.put("end_elevation", Integer.toString(event.eAlt) + "°");
					map.put("end_azimuth", event.eAz);
					map.put("url_pass", "http://heavens-above.com/" + event.getUri());
					map.put("url_satellite", "http://heavens-above.com/" + event.getSatUri());
					// values() follows the same key order as the header row.
					oArray = map.values().toArray();
					csv.writeNext(Arrays.asList(oArray).toArray(new String[oArray.length]));
				}
				csv.flush();
				csv.close();
				Toast.makeText(getBaseContext(), R.string.pass_sight_exported, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(getBaseContext(), R.string.pass_sight_export_fail, Toast.LENGTH_LONG).show();
				Log.e(Common.TAG, getString(R.string.pass_sight_export_fail) + ": " + file.getAbsolutePath());
				e.printStackTrace();
			}
		}
	}

	private void exportFlares() {
		File file;
		if (ListSaved.listSightFlare.isEmpty()) {
			Toast.makeText(getBaseContext(), R.string.flare_sight_export_empty, Toast.LENGTH_LONG).show();
		} else {
			EventFlare event = ListSaved.listSightFlare.get(0);
			// Flare columns sort as direction, distance_to_center, elevation, magnitude,
			// magnitude_at_center, name, time, url_flare, url_satellite.
			Map<String, Object> map = new TreeMap<String, Object>();
			map.put("name", event.name);
			// Magnitude goes through the shared DF_MAG format, where passes use Float.toString.
			map.put("magnitude", Common.DF_MAG.format(event.magnitude));
			map.put("time", sdf.format(event.cal.getTime()));
			map.put("elevation", Integer.toString(event.alt) + "°");
			map.put("direction", event.dir);
			map.put("magnitude_at_center", event.magCenter);
			map.put("distance_to_center", event.distToCenter);
			map.put("url_flare", "http://heavens-above.com/" + event.getUri());
			map.put("url_satellite", "http://heavens-above.com/" + event.getSatUri());
			Object[] oArray = map.keySet().toArray();
			file = new File(filePath, "sightings_flares_" + sdfFile.format(Calendar.getInstance().getTime()) + ".csv");
			try {
				file.createNewFile();
				CSVWriter csv = new CSVWriter(new FileWriter(file), '\t');
				csv.writeNext(Arrays.asList(oArray).toArray(new String[oArray.length]));
				for (int i = 0; i < ListSaved.listSightFlare.size(); i++) {
					event = ListSaved.listSightFlare.get(i);
					map.put("name", event.name);
					map.put("magnitude", Common.DF_MAG.format(event.magnitude));
					map.put("time", sdf.format(event.cal.getTime()));
					map.put("elevation", Integer.toString(event.alt) + "°");
					map.put("direction", event.dir);
					map.put("magnitude_at_center", event.magCenter);
					map.put("distance_to_center", event.distToCenter);
					map.put("url_flare", "http://heavens-above.com/" + event.getUri());
					map.put("url_satellite", "http://heavens-above.com/" + event.getSatUri());
					// Same key order as the header, so the values line up with their columns.
					oArray = map.values().toArray();
					csv.writeNext(Arrays.asList(oArray).toArray(new String[oArray.length]));
				}
				csv.flush();
				csv.close();
				Toast.makeText(this, R.string.flare_sight_exported, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Log.e(Common.TAG, getString(R.string.flare_sight_export_fail) + ": " + file.getAbsolutePath());
				e.printStackTrace();
				Toast.makeText(this, R.string.flare_sight_export_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
}
