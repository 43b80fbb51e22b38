/*
 * Lists saved locations from the data cache database, sorted by name, under a fixed header row for
 * adding a new one. Tapping or long-pressing a row records its id and opens a context menu to
 * select, edit, delete after confirmation, or make that location home. Choosing a location and
 * pressing back both return to MainActivity with the day passed in. The database and cursor are
 * opened in onStart and closed in onStop, and refreshCursor swaps both for fresh ones.
 */
package com.nortetec.hebdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import android.support.v7.app.ActionBar;

import app.core.DelegatingListActivity;
import app.core.HebDateApplication;
import app.core.Prefs;

public class LocationActivity extends DelegatingListActivity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Owned by this activity: opened in onStart, replaced in refreshCursor, and closed in onStop.
	 */
	Cursor locationsCursor = null;
	SQLiteDatabase database = null;

	/**
	 * Id of the row last tapped or long-pressed; every context menu action acts on it.
	 */
	int selectedLocationId;
	int homeLocationId;

	/**
	 * These context menu ids also serve as switch case labels, so they must stay compile-time
	 * constants.
	 */
	final int selectMenuId = Menu.FIRST;
	final int editMenuId = Menu.FIRST+1;
	final int deleteMenuId = Menu.FIRST+2;
	final int setHomeMenuId = Menu.FIRST+3;
	
	/**
	 * Opens the list from the main screen, which then finishes; the day goes with it and comes
	 * back to the main screen on back, as settings does.
	 */
	public static void launchForLocation(MainActivity activity, int day) {
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of stacking
		// a new one.
		Intent intent = new Intent(activity, LocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("INTENT_LUNAR_DAY", day);
		activity.startActivity(intent);
	}

	private static Cursor queryLocations(SQLiteDatabase db) {
		return db.query("table_locations", new String[] { "_id",
				"locations_name" }, null, null, null, null,
				"locations_name"/* sort order */);
	}

	final void refreshCursor() {
		// The old database and cursor are both closed before new ones are opened, and then the
		// adapter is pointed at the new cursor.
		if (database != null)
			database.close();
		database = HebDateApplication.getDataCache().getReadableDatabase();

		if (locationsCursor != null)
			locationsCursor.close();
		locationsCursor = queryLocations(database);
		((SimpleCursorAdapter) this.getListAdapter())
				.changeCursor(locationsCursor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only request code 1 together with result code 99 triggers a reload.
		if (requestCode == 1 && resultCode == 99) {
			refreshCursor();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Passes back the day received at launch, or 0 if there was none, then finishes so this
		// list does not stay behind MainActivity.
		intent.putExtra("INTENT_LUNAR_DAY", getIntent().getIntExtra("INTENT_LUNAR_DAY", 0));
		this.startActivity(intent);
		this.finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar bar = delegate.getSupportActionBar();
		bar.setDisplayShowCustomEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(android.R.layout.simple_list_item_1, null);
		TextView textView = (TextView) v.findViewById(android.R.id.text1);
		textView.setText(R.string.new_location);
		textView.setTextColor(0xff804000);
		textView.setGravity(HebDateApplication.isHebrew() ? 5 /* Gravity.RIGHT */
				: 3/* Gravity.LEFT */);
		ListView view = this.getListView();
		// The header takes list position 0, so location rows start at 1; onListItemClick relies on
		// this.
		view.addHeaderView(v, null, true);
		view.setOnItemLongClickListener(this);

		this.registerForContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, selectMenuId, 0, R.string.location_list_select);
		menu.add(0, editMenuId, 1, R.string.location_list_edit);
		menu.add(0, deleteMenuId, 2, R.string.location_list_delete);
		menu.add(0, setHomeMenuId, 3, R.string.location_list_set_home);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean retval;
		switch (itemId) {
		case android.R.id.home:
			this.onBackPressed();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed, so the list goes on to show the
		// registered context menu.
		selectedLocationId = (int) id;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectedLocationId = (int) id;
		super.onListItemClick(l, v, position, id);
		// Position 0 is the header; it opens the detail screen without a LOCATION_ID, for a new
		// location. Any other row opens the context menu for the id just stored.
		if (position == 0) {
			Intent myIntent = new Intent(getApplicationContext(),
					LocationDetailActivity.class);
			startActivityForResult(myIntent, 99);
		} else
			this.openContextMenu(l);
	}

	@Override
	protected void onStart() {
		// Opened on each start and paired with the closes in onStop.
		database = HebDateApplication.getDataCache().getReadableDatabase();
		locationsCursor = queryLocations(database);

		// Map Cursor columns to views defined in simple_list_item_1.xml
		String[] cursorCols = new String[] { "locations_name" };
		int[] texts = new int[] { android.R.id.text1 };

		// Set up our adapter
		homeLocationId = Prefs.getDefaultLocation();
		// homeLocationId is read before the adapter is built, and a new adapter is created on
		// every start over the fresh cursor.
		SimpleCursorAdapter adapter = new LocationCursorAdapter(this, this,
				locationsCursor, cursorCols, texts);
		this.setListAdapter(adapter);

		super.onStart();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case selectMenuId: 
			Prefs.setLastLocation(this, selectedLocationId);
			onBackPressed();
			break;
		case editMenuId:
			Intent myIntent = new Intent(getApplicationContext(),
					LocationDetailActivity.class);
			myIntent.putExtra("LOCATION_ID", selectedLocationId);
			startActivityForResult(myIntent, 99);
			break;
		case deleteMenuId:
			// The id is copied when the dialog is built, so a later tap that changes
			// selectedLocationId does not change which location is deleted.
			int resid = selectedLocationId;
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.location_detail_delete_title);
			builder.setMessage(R.string.location_detail_delete_prompt);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.yes,
					new DeleteLocationListener(this, resid));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
			break;
		case setHomeMenuId:
			// Saves the new home, updates the field, then redraws the visible rows.
			Prefs.setDefaultLocation(this, selectedLocationId);
			homeLocationId = selectedLocationId;
			this.getListView().invalidateViews();
			break;
		}

		// super is called for every item, including the ones handled above.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onStop() {
		// Closes what onStart or refreshCursor opened, the cursor before the database.
		locationsCursor.close();
		database.close();

		super.onStop();
	}
}
