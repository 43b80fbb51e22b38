package app.core;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;

/** Holds configurable settings for the client. */
public final class AdSettings {
    // Setting values.
    private int userLevel;
    /**
     * categoryArray and userLevel are only set through setValue; load never reads them.
     */
    private ArrayList<String> categoryArray;
    int notificationIcon;
    String broadcastReceiver;
    String jsonAddress;
    boolean bluetoothDisabled;
    boolean shulAlertEnabled;
    int disclosureAgreed;
    boolean shulAutoSilenceEnabled;
    String blockedNotification;
    
    /** Loads the settings from the passed preferences. */
    public final void load(SharedPreferences preferences) {
        // These are the defaults for missing keys. Shul alerts default to on, and every other
        // setting defaults to off, zero or "".
        disclosureAgreed = preferences.getInt("DISCLOSURE_AGREED", 0);
        jsonAddress = preferences.getString("JSON_ADDRESS", "");
        bluetoothDisabled = preferences.getBoolean("BLUETOOTH_DISABLED", false);
        shulAlertEnabled = preferences.getBoolean("SHUL_ALERT_ENABLED", true);
        shulAutoSilenceEnabled = preferences.getBoolean("SHUL_AUTO_SILENCE_ENABLED", false);
        broadcastReceiver = preferences.getString("BROADCAST_RECEIVER", "");
        notificationIcon = preferences.getInt("NOTIFICATION_ICON", 0);
        blockedNotification = preferences.getString("BLOCKED_NOTIFICATION", "");
    }
    
    /** Saves a value to preferences.
     * @param preferences the preferences object in which to save.
     * @param key The key of the value to be saved.
     * @param value The value (String, Integer, String[], Boolean, Long or Float) to be saved.
     */
    private final static void saveValue(SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // A value of any other type, including the ArrayList used for CATEGORY_ARRAY, is not
        // written, though apply still runs.
        if(value instanceof String)
            editor.putString(key, (String)value);
        else if(value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if(value instanceof String[]) {
            String[] ss = (String[])value;
            StringBuilder sb = new StringBuilder();
            for(String s:ss) {
                // The separator goes only between elements: {"a","b"} gives "a|b", and an empty
                // array gives "".
                if(sb.length() > 0) sb.append('|');
                sb.append(s);
            }
            editor.putString(key, sb.toString());
        } else if(value instanceof Boolean)
            editor.putBoolean(key, (Boolean)value);
        else if(value instanceof Long)
            editor.putLong(key, (long)value);
        else if(value instanceof Float)
            editor.putFloat(key, (float)value);
        // apply writes asynchronously, and the in-memory preferences update at once.
        editor.apply();
    }
    
    /** Sets a value.
     * @param key The preference's key.
     * @param value The preference's value.
     * @param preferences The preferences in which to save the value.
     * @return True if the key names a known setting, otherwise false.
     */
    public final boolean setValue(String key, Object value, SharedPreferences preferences) {
        // A null key returns false and saves nothing.
        if(key == null) return false;
        boolean changed = false;
        // A value of the wrong type throws ClassCastException, and a null value throws on the
        // primitive unboxing.
        if(key.equals("NOTIFICATION_ICON")) { changed = true; notificationIcon = ((Integer)value).intValue(); }
        else if(key.equals("BROADCAST_RECEIVER")) { changed = true; broadcastReceiver = ((String)value); }
        else if(key.equals("JSON_ADDRESS")) { changed = true; jsonAddress = ((String)value); }
        else if(key.equals("BLUETOOTH_DISABLED")) { changed = true; bluetoothDisabled = ((Boolean)value).booleanValue(); }
        else if(key.equals("SHUL_ALERT_ENABLED")) { changed = true; shulAlertEnabled = ((Boolean)value).booleanValue(); }
        else if(key.equals("DISCLOSURE_AGREED")) { changed = true; disclosureAgreed = ((Integer)value).intValue(); }
        else if(key.equals("SHUL_AUTO_SILENCE_ENABLED")) { changed = true; shulAutoSilenceEnabled = ((Boolean)value).booleanValue(); }
        else if(key.equals("CATEGORY_ARRAY")) { changed = true; categoryArray = ((ArrayList<String>)value); }
        else if(key.equals("USER_LEVEL")) { changed = true; userLevel = ((Integer)value).intValue(); }
        else if(key.equals("BLOCKED_NOTIFICATION")) { changed = true; blockedNotification = ((String)value); }
        // The value is saved even for an unrecognised key, so false does not mean nothing was
        // written.
        AdSettings.saveValue(preferences, key, value);
        return changed;
    }
    
    /** Gets the value of a setting.
     * @param key The preference's key.
     * @return The value of the preference, or null if the preference is not recognised.
     */
    public final Serializable getValue(String key) {
        // Unlike setValue, a null key throws here.
        if(key.equals("NOTIFICATION_ICON")) return notificationIcon;
        else if(key.equals("BROADCAST_RECEIVER")) return broadcastReceiver;
        else if(key.equals("JSON_ADDRESS")) return jsonAddress;
        else if(key.equals("BLUETOOTH_DISABLED")) return bluetoothDisabled;
        else if(key.equals("SHUL_ALERT_ENABLED")) return shulAlertEnabled;
        else if(key.equals("DISCLOSURE_AGREED")) return disclosureAgreed;
        else if(key.equals("SHUL_AUTO_SILENCE_ENABLED")) return shulAutoSilenceEnabled;
        else if(key.equals("CATEGORY_ARRAY")) return categoryArray;
        else if(key.equals("USER_LEVEL")) return userLevel;
        else if(key.equals("BLOCKED_NOTIFICATION")) return blockedNotification;
        return null;
    }
}
