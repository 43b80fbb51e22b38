/*
 * Saves the app's own saved-location table to JSON and restores it. Export reads the whole table
 * from the data cache's database into a "locations" array, or returns null on any failure. Import
 * copies only the listed columns, so new row ids are assigned, and skips any location whose name
 * and type already exist.
 */
package app.core;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Exports and restores saved locations
 */
public final class LocationBackup extends BackupHelper {

	/************************************************************************/
	/********* MY FAVORITE LOCATIONS ***************************************/
	/************************************************************************/
	private String tableKey = "locations";

	public static JSONObject exportLocations() {
		Cursor cursor = null;
		final JSONObject root = new JSONObject();
		try {			
			cursor = HebDateApplication.getDataCache().getReadableDatabase().query("table_locations",
					null, null, null, null, null, null);
			root.put("locations", cursorToJsonArray(cursor));
		} catch (final Exception e) {

			return null;
		} finally {
			// Runs on success and failure alike, so the cursor is closed before either return.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return root;
	}

	public static boolean importLocations(ContextWrapper ctx, JSONObject json, ArrayList stats) {
		// _id is left out so restored rows get fresh ids instead of clashing with existing ones.
		final String[] locationColumns = new String[] {
			"locations_name",
			"locations_type",
			"locations_latitude",
			"locations_longitude",
			"locations_elevation",
			"locations_horizon_east",
			"locations_horizon_west",
			"locations_time_zone",
			"locations_candle_lighting",
			"locations_candle_lighting_elevation",
			"locations_dst_type",
			"locations_start_which",
			"locations_start_day",
			"locations_start_month",
			"locations_end_which",
			"locations_end_day",
			"locations_end_month"
		};
		
		// Get content values from JSON key as LOCATIONS(table)
		final ContentValues[] values = jsonToContentValues(json.optJSONArray("locations"), locationColumns);
		// A missing array returns false before any stats are added.
		if (values == null) {
			return false;
		}
		
		final ImportStats stat = new ImportStats(ctx.getString(R.string.settings_backup_title_locations));
			
		for (final ContentValues cv : values) {
			// Make sure this location doesn't already exist    
			final String whereQuery = "locations_name" + "= ? AND " + "locations_type" + " = ?";
			final String[] whereArgs = new String[] {
					getStringValue(cv, "locations_name", ""),
					getStringValue(cv, "locations_type", "")
			};

			final SQLiteDatabase db = HebDateApplication.getDataCache().getWritableDatabase();
			final Cursor c = db.query("table_locations",
					new String[] {"_id"},
					whereQuery,
					whereArgs, null, null, null, "1");
	
				
			if (c.getCount() == 0) {
				// A negative result from insert marks a failed row; it is counted and the import
				// continues.
				if (db.insert("table_locations", null, cv) < 0) {
					stat.failedCount++;
				} else {
					stat.insertedCount++;
				}
			} else {
				stat.skippedCount++;
			}
			c.close();
		}
			
		stats.add(stat);

		return true;
	}
}
