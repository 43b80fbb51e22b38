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
			// A whole-number float or a small long reads back from the JSON text as an Integer, so
			// their types are kept beside the values.
			final JSONObject types = new JSONObject();
			for (final Map.Entry<String, ?> entry : result.entrySet()) {
				if (entry.getValue() instanceof Float || entry.getValue() instanceof Long)
					types.put(entry.getKey(), entry.getValue().getClass().getSimpleName());
			}
			root.put("types", types);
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


		// Backups made before the types were kept have none.
		final JSONObject types = json.optJSONObject("types");
		final Iterator<String> itr = prefs.keys();
		while (itr.hasNext()) {
			final String key = itr.next();

			try {
				final Object val = prefs.get(key);
				final String type = types == null ? "" : types.optString(key);

				// Values of any type not listed here, such as arrays, are dropped. A float pref
				// comes back from the JSON text as a Double, or as an Integer when whole.
				if (val instanceof Boolean) {
					ed.putBoolean(key, (Boolean) val);
				} else if (val instanceof Float || val instanceof Double || "Float".equals(type)) {
					ed.putFloat(key, ((Number) val).floatValue());
				} else if (val instanceof Integer && !"Long".equals(type)) {
					ed.putInt(key, (Integer) val);
				} else if (val instanceof Long || val instanceof Integer) {
					ed.putLong(key, ((Number) val).longValue());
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
