/*
 * Shows the saved passes and flares in two tabs, as either alerts or sightings depending on the
 * "savetype" extra. The four static lists are shared by every instance and are loaded from
 * Database once by loadData. Each edit changes the in-memory list first and then writes the whole
 * list back through saveList. onCreate builds the tabs and list views, then autoRemove prunes old
 * alerts on a background thread and starts a countdown for the nearest upcoming alert.
 * onCreateContextMenu records the long-pressed list and event type, and onContextItemSelected and
 * removeEvent then read them, so they depend on it running first.
 */
package com.seltevia.predisatlib;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Event.Type;

import java.util.ArrayList;

public class ListSaved extends TabActivity {
	/**
	 * Static lists shared across instances, null until loadData runs; removeEvent uses a list view
	 * position directly as the index into these.
	 */
	static ArrayList<EventPass> listAlertPass = null;
	static ArrayList<EventFlare> listAlertFlare = null;
	public static ArrayList<EventPass> listSightPass = null;
	public static ArrayList<EventFlare> listSightFlare = null;
	/**
	 * Makes loadData read the database only once per process unless it is forced.
	 */
	private static boolean isLoaded = false;
	
	protected Common common;
	protected SaveType saveType;
	private static final String EXTRA_CURRENT_TAB = "currentTab";
	private ListView lvPass;
	private ListView lvFlare;
	/**
	 * List view that last opened a context menu; onContextItemSelected reads the chosen event from
	 * it.
	 */
	private ListView ctxtView;
	
	private TabHost tabHost;
	private Adapter adapterPass;
	private Adapter adapterFlare;
	/**
	 * Set by onCreateContextMenu and used to pick the list that menuSighting and removeEvent work
	 * on.
	 */
	protected Type eventType;
	
	protected void onCreate(Bundle savedInstanceState) {
		common = newCommon();
		super.onCreate(savedInstanceState);
		// The intent must carry this extra, because the switches on saveType below need a non-null
		// value.
		saveType = (SaveType)getIntent().getSerializableExtra("savetype");
		loadData(false);
		
		setContentView(R.layout.list_saved);
		
		((TextView) findViewById(R.id.listTitle)).setText(getSaveTypeString(saveType));
		
		tabHost = getTabHost();
		// Labels include the count, such as "Passes (3)". setTabText and setCurrentTab index tabs
		// by Type.ordinal(), so the order tabs are added here must follow the order of Type's
		// constants.
		tabHost.addTab(tabHost.newTabSpec("pass").setIndicator(getEventTypeString(Type.PASS) + " (" + getList(Type.PASS).size() + ")").setContent(R.id.layoutPass));
		tabHost.addTab(tabHost.newTabSpec("flare").setIndicator(getEventTypeString(Type.FLARE) + " (" + getList(Type.FLARE).size() + ")").setContent(R.id.layoutFlare));
		// Set by onActivityResult and the night toggle, so a restarted activity comes back on the
		// same tab.
		if (getIntent().hasExtra(EXTRA_CURRENT_TAB)) {
			tabHost.setCurrentTab(getIntent().getIntExtra(EXTRA_CURRENT_TAB, 0));
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Converts 30 dp to pixels: a density of 2.0 gives 60 px, and 1.5 gives 45 px.
		int tabHeight = Math.round(30 * dm.density);
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tabHeight;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = tabHeight;
		
		common.setHeaderColor(findViewById(android.R.id.tabs));
		common.setHeaderColor(findViewById(android.R.id.tabcontent));
		
		createListPass();
		createListFlare();
		// Must come after both lists are built, since pruning and the timer update the adapters
		// and tabs.
		autoRemove();

		// Set volume control stream for text-to-speech alerts
		if (Common.prefs.getBoolean(getString(R.string.key_prefTTS), false)) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		}
		
		AdHandler.init(this);
	}
	
	/**
	 * Subclasses can override this to supply a different Common.
	 */
	protected Common newCommon() {
		return new Common(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// An alert list keeps the current instance, while other lists restart so the new extras
		// take effect.
		if (saveType != SaveType.ALERT) {
			// Restart the activity with the new intent
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reset data adapters
		adapterPass.setData(getList(Type.PASS));
		adapterFlare.setData(getList(Type.FLARE));
	}

	// Callback for preferences menu
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the preferences screen started from onOptionsItemSelected. The result
		// is passed on to the caller, and the current tab is stored in the intent for a later
		// restart.
		if ((resultCode != RESULT_CANCELED) & (requestCode == 1)) {
			setResult(resultCode);
			getIntent().putExtra(EXTRA_CURRENT_TAB, tabHost.getCurrentTab());
			common.applyPreferencesResult(resultCode);
		}
	}
	
	/**
	 * Synchronized on the class; passing force as true replaces all four lists with fresh database
	 * copies and discards unsaved in-memory changes.
	 */
	public synchronized static void loadData(boolean force) {
		if (!isLoaded | force) {
			Debug.d("ListSaved.loadData("+force+")");
			listAlertPass = Database.getPasses(SaveType.ALERT);
			listAlertFlare = Database.getFlares(SaveType.ALERT);
			listSightPass = Database.getPasses(SaveType.SIGHT);
			listSightFlare = Database.getFlares(SaveType.SIGHT);
			isLoaded = true;
		}
	}
	
	private ArrayList<? extends Event> getList(Type typeEvent) {
		return getList(saveType, typeEvent);
	}
	
	/**
	 * Calls loadData(false) first, so the lists exist before one is returned.
	 */
	public static ArrayList<? extends Event> getList(SaveType typeSave, Type typeEvent) {
		loadData(false);
		switch (typeSave) {
		case ALERT:
			switch (typeEvent) {
			case PASS:
				return listAlertPass;
			case FLARE:
				return listAlertFlare;
			}
		case SIGHT:
			switch (typeEvent) {
			case PASS:
				return listSightPass;
			case FLARE:
				return listSightFlare;
			}
		}
		return null;
	}
	
	/**
	 * Writes the entire in-memory list to the database. The cast holds because PASS lists hold
	 * EventPass and FLARE lists hold EventFlare.
	 */
	static void saveList(SaveType typeSave, Type typeEvent) {
		switch (typeEvent) {
		case PASS:
			Database.setPasses(typeSave, (ArrayList<EventPass>) getList(typeSave, typeEvent));
			break;
		case FLARE:
			Database.setFlares(typeSave, (ArrayList<EventFlare>) getList(typeSave, typeEvent));
			break;
		}
	}
	
	// Initialize the passes list
	private void createListPass() {
		adapterPass = new Adapter(this, Type.PASS);
		adapterPass.setData(getList(Type.PASS));
		lvPass = (ListView) findViewById(R.id.passes);
		// Only alert lists respond to a tap, which starts a countdown timer for the tapped event.
		if (saveType == SaveType.ALERT) {
			lvPass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Event event = (Event)parent.getItemAtPosition(position); // Pass alert item
					new Common.CDTimer(ListSaved.this, event);
				}
			});
		}
		// Lets a long-press reach onCreateContextMenu.
		registerForContextMenu(lvPass);
		lvPass.setAdapter(adapterPass);
	}
	
	// Initialize the flares list
	private void createListFlare() {
		adapterFlare = new Adapter(this, Type.FLARE);
		adapterFlare.setData(getList(Type.FLARE));
		lvFlare = (ListView) findViewById(R.id.flares);
		if (saveType == SaveType.ALERT) {
			lvFlare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Event event = (Event)parent.getItemAtPosition(position); // Flare alert item
					new Common.CDTimer(ListSaved.this, event);
				}
			});
		}
		registerForContextMenu(lvFlare);
		lvFlare.setAdapter(adapterFlare);
	}
	
	// Initializes timer for pass or flare alert (whichever is the closest to now).
	private void initTimer() {
		// A time of 0 means no upcoming event of that type.
		long sTime, timePass = 0, timeFlare = 0;
		Event event = null;
		EventPass eventPass = null;
		EventFlare eventFlare = null;
		// Stops at the first pass starting after now, relying on addSave keeping the alert list
		// sorted. If none is in the future, the last pass's past time is cleared below.
		for (int i=0; i<listAlertPass.size(); i++) {
			eventPass = listAlertPass.get(i);
			timePass = eventPass.calStart.getTimeInMillis();
			if (timePass > System.currentTimeMillis())
				break;
		}
		for (int i=0; i<listAlertFlare.size(); i++) {
			eventFlare = listAlertFlare.get(i);
			timeFlare = eventFlare.cal.getTimeInMillis();
			if (timeFlare > System.currentTimeMillis())
				break;
		}
		// A past time counts as none, so a future alert of the other type is chosen.
		if (timePass <= System.currentTimeMillis()) timePass = 0;
		if (timeFlare <= System.currentTimeMillis()) timeFlare = 0;
		// Example: a pass in 10 minutes and a flare in 5 minutes pick the flare and switch to its
		// tab. If both are in the future at exactly the same time, neither branch matches and no
		// timer starts.
		if (timePass != 0 && (timePass < timeFlare || timeFlare == 0)) {
			sTime = timePass;
			event = eventPass;
			setCurrentTab(Type.PASS);
		} else if (timeFlare != 0 && (timeFlare < timePass || timePass == 0)) {
			sTime = timeFlare;
			event = eventFlare;
			setCurrentTab(Type.FLARE);
		} else sTime = 0;
		// sTime is 0 when neither type has a future event, so no timer is created.
		if (sTime > System.currentTimeMillis()) {
			new Common.CDTimer(ListSaved.this, event);
		}
	}
	
	private synchronized void autoRemove() {
		// Remove alerts past end of pass/flare based on user preference
		int autoRemoveMins;
		// Reads the setting in minutes. A null or non-numeric value throws NumberFormatException,
		// which skips pruning and only starts the alert timer.
		try {autoRemoveMins = Integer.parseInt(Common.prefs.getString(getString(R.string.key_time_remove_old), null));
		} catch (NumberFormatException e) {
			if (saveType == SaveType.ALERT) initTimer();
			return;
		}
		// For example, 30 minutes gives 1,800,000 ms. The product is computed as an int before
		// widening to long.
		final long autoRemoveTime = autoRemoveMins * 60 * 1000;
		// Only alert lists are pruned; sightings are never removed automatically.
		if (saveType == SaveType.ALERT) {
			new Thread(new Runnable() {
				public void run() {
					boolean listChanged = false;
					// Iterates backwards so that removing an entry does not shift the indices
					// still to be visited.
					for (int i=listAlertPass.size()-1; i>=0; i--) {
						// A pass is measured from its end time and a flare from its single time.
						// With 30 minutes set, a pass that ended 31 minutes ago is removed.
						if (System.currentTimeMillis() - listAlertPass.get(i).calEnd.getTimeInMillis() > autoRemoveTime) {
							listAlertPass.remove(i);
							listChanged = true;
						}
					}
					if (listChanged) {
						// Adapter and tab views are updated on the UI thread, while the database
						// write stays on this worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								adapterPass.setData(listAlertPass);
								setTabText(Type.PASS);
							}
						});
						saveList(SaveType.ALERT, Type.PASS);
						// Reset so that the flare step saves only if flares changed.
						listChanged = false;
					}
					for (int i=listAlertFlare.size()-1; i>=0; i--) {
						if (System.currentTimeMillis() - listAlertFlare.get(i).cal.getTimeInMillis() > autoRemoveTime) {
							listAlertFlare.remove(i);
							listChanged = true;
						}
					}
					if (listChanged) {
						runOnUiThread(new Runnable() {
							public void run() {
								adapterFlare.setData(listAlertFlare);
								setTabText(Type.FLARE);
							}
						});
						saveList(SaveType.ALERT, Type.FLARE);
					}
					// Chooses the timer event from the lists after pruning.
					initTimer();
				}
			}).start();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alerts, menu);
		// The same menu serves both modes; sightings retitle the clear items.
		if (saveType == SaveType.SIGHT) {
			menu.findItem(R.id.menu_clearpass).setTitle(R.string.clr_sight_pass);
			menu.findItem(R.id.menu_clearflare).setTitle(R.string.clr_sight_flare);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_clearpass) {
			// An empty list skips the confirmation dialog.
			if (!getList(Type.PASS).isEmpty()) confirm(Type.PASS);
		} else if (item.getItemId() == R.id.menu_clearflare) {
			if (!getList(Type.FLARE).isEmpty()) confirm(Type.FLARE);
		} else if (item.getItemId() == R.id.menu_prefs) {
			startActivityForResult(common.intentPreferences(), 1);
		} else if (item.getItemId() == R.id.menu_night) {
			// Flips the night setting and commits it synchronously, returns result 4 to the
			// caller, then recreates the activity on the current tab.
			Common.prefs.edit().putBoolean(getString(R.string.key_prefNight), !Common.prefs.getBoolean(getString(R.string.key_prefNight), false)).commit();
	    	setResult(4);
	    	finish();
			startActivity(getIntent().putExtra(EXTRA_CURRENT_TAB, tabHost.getCurrentTab()));
		}
		return false;
	}
	
	// Returns pass/flare string for use in tabs.
	private String getEventTypeString(Type type) {
		String text = null;
		switch (type) {
		case PASS:
			text = getString(R.string.passes);
			break;
		case FLARE:
			text = getString(R.string.flares);
			break;
		}
		return text;
	}
	
	// Returns alert/sighting string for use in the list title.
	private String getSaveTypeString(SaveType type) {
		String text = null;
		switch (type) {
		case ALERT:
			text = getString(R.string.alerts);
			break;
		case SIGHT:
			text = getString(R.string.sightings);
			break;
		}
		return text;
	}
	
	/**
	 * Refreshes a tab's count label after its list changes; the tab is found by the type's
	 * ordinal.
	 */
	private void setTabText(Type type) {
		((TextView)tabHost.getTabWidget().getChildAt(type.ordinal()).findViewById(android.R.id.title)).setText(getEventTypeString(type) + " (" + getList(type).size() + ")");
	}
	
	/**
	 * Posted to the UI thread because initTimer can run on autoRemove's worker thread.
	 */
	private void setCurrentTab(final Type type) {
		runOnUiThread(new Runnable() {
			public void run() {
				tabHost.setCurrentTab(type.ordinal());
			}
		});
	}
	
	// Dialog to check that the user really wants to remove all saved alerts or sightings for a pass or flare.
	private void confirm(final Type type) {
		int msgId = 0;
		switch (saveType) {
		case ALERT:
			switch (type) {
			case PASS:
				msgId = R.string.confirm_clr_alert_pass;
				break;
			case FLARE:
				msgId = R.string.confirm_clr_alert_flare;
				break;
			}
			break;
		case SIGHT:
			switch (type) {
			case PASS:
				msgId = R.string.confirm_clr_sight_pass;
				break;
			case FLARE:
				msgId = R.string.confirm_clr_sight_flare;
				break;
			}
			break;
		}
		// Confirming clears the in-memory list, the adapter, the database table and the count. In
		// alert mode it then calls newAlertBuilder.
		new AlertDialog.Builder(this)
		.setMessage(msgId)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (type) {
					case PASS:
						// Clear list
						getList(Type.PASS).clear();
						// Update listview display
						adapterPass.setData(getList(Type.PASS));
						// Clear from db
						Database.clearEvents(Database.getTable(saveType, Type.PASS));
						setTabText(Type.PASS);
						break;
					case FLARE:
						getList(Type.FLARE).clear();
						adapterFlare.setData(getList(Type.FLARE));
						Database.clearEvents(Database.getTable(saveType, Type.FLARE));
						setTabText(Type.FLARE);
						break;
				}
				if (saveType == SaveType.ALERT) common.newAlertBuilder();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();
	}
	
	// Context menu creation
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		// Kept for onContextItemSelected, which needs to know which list was pressed.
		ctxtView = (ListView) v;
		Event item = (Event)ctxtView.getItemAtPosition(((AdapterContextMenuInfo) menuInfo).position);
		if (ctxtView == lvPass) {
			eventType = Type.PASS;
		} else if (ctxtView == lvFlare) {
			eventType = Type.FLARE;
			// Flares hide the three detail items that passes offer.
			menu.findItem(R.id.ctxtEventDet).setVisible(false);
			menu.findItem(R.id.ctxtSatDet).setVisible(false);
			menu.findItem(R.id.ctxtHeight).setVisible(false);
		}
		// Shows the remove item for the current mode; alert lists may also get sighting items
		// through menuSighting.
		switch (saveType) {
		case ALERT:
			menu.findItem(R.id.ctxtRmAlert).setVisible(true);
			menuSighting(menu, item);
			break;
		case SIGHT:
			menu.findItem(R.id.ctxtRmSighting).setVisible(true);
			break;
		}
	}
	
	/**
	 * Acts only when Common.isPro(). checkEventExist returns -1 when the event is not a sighting,
	 * and any other value offers its removal. A non-negative index replaces that sighting with
	 * this event object, so both lists hold the same instance.
	 */
	protected void menuSighting(ContextMenu menu, Event event) {
		if (Common.isPro()) {
			int checkedList = common.checkEventExist(event, SaveType.SIGHT, eventType);
			if (checkedList != -1) {
				menu.findItem(R.id.ctxtRmSighting).setVisible(true);
				if (checkedList >= 0) {
					switch (eventType) {
					case PASS:
						listSightPass.set(checkedList, (EventPass) event);
						break;
					case FLARE:
						listSightFlare.set(checkedList, (EventFlare) event);
						break;
					}
				}
			// Offer adding a sighting from two minutes before the event starts
			} else if (System.currentTimeMillis() > event.getCalendarStart().getTimeInMillis() - 3600 * 1000 / 30) {
				menu.findItem(R.id.ctxtAddSighting).setVisible(true);
				if (saveType == SaveType.ALERT) {
					menu.findItem(R.id.ctxtAddSighting).setTitle(R.string.move_to_sight);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the menu info, but the list is the one saved in ctxtView.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Event event = (Event) ctxtView.getItemAtPosition(info.position);
		if (item.getItemId() == R.id.ctxtEventDet) {
			common.browser(event.getUri());
		} else if (item.getItemId() == R.id.ctxtSatDet) {
			common.browser(event.getSatUri());
		} else if (item.getItemId() == R.id.ctxtHeight) {
			common.browser(event.getUrlHeight());
		} else if (item.getItemId() == R.id.ctxtRmAlert) {
			removeEvent(info.position);
		} else if (item.getItemId() == R.id.ctxtAddSighting) {
			// Adds the event to sightings first, then removes it from the alert list by position.
			addSave(SaveType.SIGHT, eventType, event);
			removeEvent(info.position);
			Toast.makeText(this, getString(R.string.moved_to_sight_s1, event.name), Toast.LENGTH_SHORT).show();
		} else if (item.getItemId() == R.id.ctxtRmSighting) {
			// From an alert list this removes only the matching sighting and keeps the alert; in a
			// sightings list it removes the row.
			if (saveType == SaveType.ALERT) removeSave(SaveType.SIGHT, eventType, event);
			else removeEvent(info.position);
			Toast.makeText(this, getString(R.string.sight_removed_s1, event.name), Toast.LENGTH_SHORT).show();
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Removes by position from the list chosen by eventType, saves it under this activity's
	 * saveType and updates the adapter and count. newAlertBuilder is called in both modes.
	 */
	private synchronized void removeEvent(int position) {
		switch (eventType) {
		case PASS:
			getList(Type.PASS).remove(position);
			adapterPass.setData(getList(Type.PASS));
			saveList(saveType, Type.PASS);
			setTabText(Type.PASS);
			break;
		case FLARE:
			getList(Type.FLARE).remove(position);
			adapterFlare.setData(getList(Type.FLARE));
			saveList(saveType, Type.FLARE);
			setTabText(Type.FLARE);
			break;
		}
		common.newAlertBuilder();
	}
	
	// Add pass or flare to appropriate alert or sighting list.
	static synchronized void addSave(SaveType saveType, Type eventType, Event event) {
		switch (saveType) {
		case ALERT:
			switch (eventType) {
			case PASS:
				listAlertPass.add((EventPass) event);
				Common.sortList(listAlertPass, false);
				saveList(SaveType.ALERT, Type.PASS);
				break;
			case FLARE:
				listAlertFlare.add((EventFlare) event);
				Common.sortList(listAlertFlare, false);
				saveList(SaveType.ALERT, Type.FLARE);
				break;
			}
			break;
		case SIGHT:
			switch (eventType) {
			case PASS:
				listSightPass.add((EventPass) event);
				Common.sortList(listSightPass, true);
				saveList(SaveType.SIGHT, Type.PASS);
				break;
			case FLARE:
				listSightFlare.add((EventFlare) event);
				Common.sortList(listSightFlare, true);
				saveList(SaveType.SIGHT, Type.FLARE);
				break;
			}
			break;
		}
	}
	
	/**
	 * Returns true only when List.remove found the event and the list was saved; otherwise nothing
	 * is written.
	 */
	static synchronized boolean removeSave(SaveType saveType, Type eventType, Event event) {
		switch (saveType) {
		case ALERT:
			switch (eventType) {
			case PASS:
				if (listAlertPass.remove(event)) {
					saveList(SaveType.ALERT, Type.PASS);
					return true;
				}
				break;
			case FLARE:
				if (listAlertFlare.remove(event)) {
					saveList(SaveType.ALERT, Type.FLARE);
					return true;
				}
				break;
			}
			break;
		case SIGHT:
			switch (eventType) {
			case PASS:
				if (listSightPass.remove(event)) {
					saveList(SaveType.SIGHT, Type.PASS);
					return true;
				}
				break;
			case FLARE:
				if (listSightFlare.remove(event)) {
					saveList(SaveType.SIGHT, Type.FLARE);
					return true;
				}
				break;
			}
			break;
		}
		return false;
	}
	
	@Override
	public void finish() {
		super.finish();
		// When this activity is the last one in its task, the main screen is started so closing it
		// does not leave the app.
		if (isTaskRoot()) startActivity(common.intentMain());
	}
}
