package app.core;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports and restores shared preferences
 */
public final class PrefsBackup extends BackupHelper {


	/************************************************************************/
	/********* SHARED PREFS ***********************************************/
	/************************************************************************/
	private String prefsKey = "prefs";

	/**
	 * Exports every key in the app's preferences. Returns null if the map cannot be turned into
	 * JSON.
	 */
	public static JSONObject exportPrefs(ContextWrapper ctx) {
		final JSONObject root = new JSONObject();

		final Map<String, ?> result = Prefs.sharedPrefs(ctx).getAll();

		try {
			root.put("prefs", new JSONObject(result));
		} catch (final JSONException e) {

			return null;
		}

		return root;
	}

	public static boolean importPrefs(ContextWrapper ctx, JSONObject json) {
		final JSONObject prefs = json.optJSONObject("prefs");
		if (prefs == null) {
			return false;
		}

		// Writing the preferences to disk is done asynchronously
		final SharedPreferences.Editor ed = Prefs.sharedPrefs(ctx).edit();
		// Clear the current prefs first
		ed.clear();


		final Iterator<String> itr = prefs.keys();
		while (itr.hasNext()) {
			final String key = itr.next();

			try {
				final Object val = prefs.get(key);

				// Values of any type not listed here, such as arrays, are dropped. A float pref
				// comes back from the JSON text as a Double.
				if (val instanceof Boolean) {
					ed.putBoolean(key, (Boolean) val);
				} else if (val instanceof Float || val instanceof Double) {
					ed.putFloat(key, ((Number) val).floatValue());
				} else if (val instanceof Integer) {
					ed.putInt(key, (Integer) val);
				} else if (val instanceof Long) {
					ed.putLong(key, (Long) val);
				} else if (val instanceof String) {
					ed.putString(key, (String) val);
				}
			} catch (final JSONException e) {
				// Ignore this entry
			}
		}

		// apply writes to disk asynchronously, so true is returned before the write completes.
		ed.apply();
		return true;
	}
}
