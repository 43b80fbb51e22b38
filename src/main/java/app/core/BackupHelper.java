/*
 * Shared helpers for the backup classes. Export turns table rows into JSON arrays of string-valued
 * objects, and import turns JSON arrays back into ContentValues limited to a column whitelist.
 * joinIds turns a cursor's ids into a comma list that callers split into query arguments, and
 * ImportStats counts inserted, skipped and failed rows for a summary. Cursors passed in are read
 * from their first row but never closed here, so the caller owns them.
 */
package app.core;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for classes that perform import/export operations.
 */
public abstract class BackupHelper {

	/************************************************************************/
	/********* PROTECTED HELPER METHODS ************************************/
	/************************************************************************/
	protected static JSONArray cursorToJsonArray(final Cursor cursor) {
		final JSONArray arr = new JSONArray();
		
		// Move to first, and iterate over rows in cursor
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			final int colCount = cursor.getColumnCount();

			final JSONObject row = new JSONObject();
			for (int i = 0; i < colCount; i++) {
				// Null and unnamed columns are left out, and each kept value is read with
				// getString, so numbers come back as strings on import.
				if (!TextUtils.isEmpty(cursor.getColumnName(i)) && !cursor.isNull(i)) {
					try {
						row.put(cursor.getColumnName(i), cursor.getString(i));
					} catch (final Exception e) {				
						// Ignore this column
						e.getMessage();
					}
				}
			}
			// A row whose columns are all null still adds an empty object, so the array length
			// equals the row count.
			arr.put(row);
		}

		// The cursor is left past its last row, so any later reader must move it back first, as
		// joinIds does.
		return arr;
	}

	protected static String joinIds(Cursor cursor, String idCol) {
		final int idIdx = cursor.getColumnIndex(idCol);
		// A missing id column gives null, while a cursor with no rows gives an empty string.
		if (idIdx < 0) {
			return null;
		}

		final StringBuilder builder = new StringBuilder();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Add a comma delimiter after the first one
			if (builder.length() > 0) {
				builder.append(',');
			}

			// Example: rows with ids 3 and 7 give "3,7".
			builder.append(cursor.getInt(idIdx));

			cursor.moveToNext();
		}

		return builder.toString();
	}
	
	protected static int getIntValue(final ContentValues values, final String key) {
		try {
			if (values.containsKey(key)) {
				final String tmp = values.getAsString(key);
				if (!TextUtils.isEmpty(tmp)) {
					return Integer.parseInt(tmp);
				}
			}
		} catch (final Exception e) {
			// Ignore
		}
		// A missing key, empty text or text that is not a whole number all end here, so callers
		// cannot tell 0 from absent.
		return 0;
	}

	protected static String getStringValue(final ContentValues values, final String key, final String defValue) {
		String ret = null;
		try {
			if (values.containsKey(key)) {
				ret = values.getAsString(key);
			}
		} catch (final Exception e) {
			// Ignore
		}
		return (ret == null ? defValue : ret);
	}

	protected static ContentValues[] jsonToContentValues(final JSONArray jsonArray, final String[] columns) {
		if (jsonArray == null) {
			return null;
		}

		final ContentValues[] vals = new ContentValues[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			vals[i] = new ContentValues();

			// An element that is not an object still gets an empty ContentValues, so indexes match
			// the JSON array.
			final JSONObject obj = jsonArray.optJSONObject(i);
			if (obj != null) {
				for (int j = 0; j < columns.length; j++) {
					final String key = columns[j];

					// Empty names in the column list stand for columns the running platform lacks
					// and are skipped; values are copied as strings.
					if (!TextUtils.isEmpty(key) && obj.has(key)) {

						vals[i].put(key, obj.optString(key));
					}
				}
			}
		}
		return vals;
	}

	static final class ImportStats {
		public int insertedCount;
		public int skippedCount;
		public int failedCount;
		private String label;

		ImportStats(final String label) {
			this.label = label;
		}

		public final String describe(final Resources r) {
			final StringBuilder buf = new StringBuilder();

			if (!TextUtils.isEmpty(label)) {
				buf.append(label).append(":");
			}

			// Example: label "Calendars" with counts 2, 1 and 0 gives "Calendars:" followed by
			// three lines, each a newline, a space, a tab, the localized word, ": " and its count.
			buf.append("\n \t").append(r.getString(R.string.restore_success)).append(": ");
			buf.append(insertedCount);

			buf.append("\n \t").append(r.getString(R.string.restore_skipped)).append(": ");
			buf.append(skippedCount);

			buf.append("\n \t").append(r.getString(R.string.restore_fail)).append(": ");
			buf.append(failedCount);

			return buf.toString();
		}
	}
}
