/*
 * Keeps the app's settings in one named SharedPreferences file and mirrors them into static
 * fields, so other code can read them without a Context. loadDefaults applies the XML defaults,
 * stores an encrypted timestamp and fills the statics through loadPreferences. While this screen
 * is open, a change to any key runs loadPreferences again, so the statics follow edits made here.
 * A few setters write both the static and the store. The whole store can be serialized to a backup
 * file and read back, and closing the screen writes that backup.
 */
package com.nortetec.hebdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves both as the preference screen and as a static holder; the statics are shared by every
 * instance and by callers that never open this screen, so they hold whatever the last
 * loadPreferences call or setter put there.
 */
public class CalendarPreferenceActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Cached copies filled by loadPreferences and a few setters; before loadDefaults or a change
	 * event runs they keep Java defaults (null, 0, false).
	 */
	private static String language;
	/**
	 * Parsed from a string-valued preference whose stored default is "2".
	 */
	private static int weekStart;
	private static boolean holidayIsrael;
	private static boolean showNamesInHebrew;
	private static boolean showSecularHolidays;
	private static boolean monthViewAllowPinchZoom;
	private static boolean detailsViewAllowPinchZoom;
	private static boolean showSeconds;
	private static boolean showSefiraInMonthView;
	/**
	 * At most one of monthRightToLeft and secularRightToLeft is true, since both are derived from
	 * the single value of preferences_month_right_to_left.
	 */
	private static boolean monthRightToLeft;
	private static boolean secularRightToLeft;
	private static boolean twentyFourHour;
	private static boolean strictMga;
	private static boolean strictMinchahGedolah;
	private static boolean defaultCalendarLunar;
	/**
	 * Holds the time decrypted from preferences_default_type, the current time when that key is
	 * empty, or 0 when decryption fails.
	 */
	private static long defaultTime;
	private static String defaultCalendar;
	private static int defaultLocation;
	private static int monthViewDoubleTapAction;
	private static boolean monthViewShowEventDetails;
    /**
     * -1 when the key is unset.
     */
    private static int hebrewTextDirection;
    private static boolean hideDeclined;
	private static int defaultCellHeight;
	/**
	 * Falls back to defaultLocation when its key is unset.
	 */
	private static int lastLocation;
    private static int detailedView;
    private static int defaultReminder;

    static String getLanguage()
    {
        return language;
    }

    static int getWeekStart()
    {
        return weekStart;
    }

    static boolean isMonthRightToLeft()
    {
        return monthRightToLeft;
    }

    static boolean isSecularRightToLeft()
    {
        return secularRightToLeft;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; every helper opens the same named file that onCreate gives
     * the preference screen, so writes here are seen by the screen and by loadPreferences.
     */
    public static float getFloatPreference(Context context, String key, float value)
    {
        return context.getSharedPreferences("com.nortetec.hebdate_preferences", 0).getFloat(key, value);
    }

    public static void putFloatPreference(Context context, String key, float value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.nortetec.hebdate_preferences", 0).edit();
        editor.putFloat(key, value);
        // commit writes synchronously; the static cache is not touched, so getters see a new value
        // only after a setter updates it or loadPreferences runs.
        editor.commit();
    }

    public static void putStringPreference(Context context, String key, String value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.nortetec.hebdate_preferences", 0);
        sharedPreferences.edit().putString(key, value).commit();
    }

    private static void putIntPreference(Context context, String key, int value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.nortetec.hebdate_preferences", 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void loadDefaults(Context context)
    {
        // With readAgain false the XML defaults are applied only the first time, and keys that
        // already have values are not overwritten.
        PreferenceManager.setDefaultValues(context, "com.nortetec.hebdate_preferences", Context.MODE_PRIVATE, R.xml.preferences,
                false);

        long currentTime = System.currentTimeMillis();
        // The timestamp is re-encrypted and stored whenever it differs from the cached value;
        // writing it before loadPreferences means the reload decrypts the value just stored back
        // into defaultTime.
        if (defaultTime != currentTime)
        {
            defaultTime = currentTime;
            // encryptTime returns an empty string if encryption throws, and loadPreferences treats
            // an empty value as the current time.
            putStringPreference(context, "preferences_default_type",
                    encryptTime(context, currentTime));
        }

        loadPreferences(context);
    }

    public static String[] getQuickResponses(Context context)
    {
        String[] saQuickResponses;

        if (DeviceUtils.hasStringSetSupport())
        {
            Set<String> sQuickResponses = context.getSharedPreferences("com.nortetec.hebdate_preferences", 0).
                    getStringSet("preferences_quick_responses", null);
            // Only a missing set falls back to the resource defaults; an empty stored set yields
            // an empty array.
            if (sQuickResponses == null)
            {
                saQuickResponses = context.getResources().getStringArray(R.array.quick_response_defaults);
            }
            else
            {
                // The array follows the set's iteration order, which a Set does not tie to the
                // order the responses were saved.
                saQuickResponses = sQuickResponses.toArray(new String[sQuickResponses.size()]);
            }
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.nortetec.hebdate_preferences", 0);
            // Numbered-key layout: the count is under preferences_quick_responses_size and items
            // under _0 to _count-1; with size 2 it reads preferences_quick_responses_0 and _1. A
            // missing count gives an empty array and a missing item stays null.
            int count = sharedPreferences.getInt("preferences_quick_responses" + "_size", 0);
            saQuickResponses = new String[count];
            for (int index = 0; index < count; index++)
            {
                saQuickResponses[index] = sharedPreferences.getString("preferences_quick_responses" + "_" + index, null);
            }
        }

        return saQuickResponses;
    }

    /**
     * Reads without creating the backup directory; returns false when no storage directory is
     * available or reading fails, including when the file is absent.
     */
    public static boolean restorePreferences(Context context)
    {
        File backupFile = getBackupFile(false);
        return backupFile != null ? readPreferences(context, backupFile) : false;
    }

    /**
     * Creates the backup directory if needed, then serializes the whole store; returns false when
     * storage is unavailable or writing fails.
     */
    public static boolean backupPreferences(Context context)
    {
        File backupFile = getBackupFile(true);
        return backupFile == null ? false : writePreferences(context, backupFile);
    }

    /**
     * Resolves backup/hebdate.prefs under the directory from DeviceUtils without creating the
     * file; if the directory can't be made, the failure appears later as a FileNotFoundException
     * inside writePreferences.
     */
    private static File getBackupFile(boolean bCreate)
    {
        File storageDirectory = DeviceUtils.getStorageDirectory(true);
        if (storageDirectory == null)
        {
            return null;
        }

        File backupDirectory = new File(storageDirectory, "backup");

        if (!backupDirectory.exists() && bCreate)
        {
            backupDirectory.mkdirs();
        }

        return new File(backupDirectory, "hebdate.prefs");
    }

    private static boolean writePreferences(Context context, File backupFile)
    {
        ObjectOutputStream objectProducer = null;
        boolean bReturn = false;

        try
        {
            objectProducer = new ObjectOutputStream(new FileOutputStream(backupFile));
            SharedPreferences preferences = context.getSharedPreferences("com.nortetec.hebdate_preferences",
                    Context.MODE_PRIVATE);
            // getAll's map is written as one serialized object, and readPreferences expects
            // exactly that map as the first object in the file.
            objectProducer.writeObject(preferences.getAll());
            // Set before the finally block runs, so a failure while flushing or closing is printed
            // but the method still returns true.
            bReturn = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (objectProducer != null)
            {
                try
                {
                    objectProducer.flush();
                    objectProducer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return bReturn;
    }

    @SuppressWarnings("unchecked")
    private static boolean readPreferences(Context context, File backupFile)
    {
        ObjectInputStream objectReader = null;
        boolean bReturn = false;

        try
        {
            objectReader = new ObjectInputStream(new FileInputStream(backupFile));
            SharedPreferences.Editor editor = context.getSharedPreferences("com.nortetec.hebdate_preferences",
                    Context.MODE_PRIVATE).edit();
            // clear makes the restore replace the store rather than merge into it; because nothing
            // is applied until commit, an exception before commit leaves the existing preferences
            // as they were.
            editor.clear();
            Map<String, ?> entries;
            // A file whose first object isn't a Map fails this cast with ClassCastException, which
            // the generic catch below handles like any other failure.
            entries = (Map<String, ?>)objectReader.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet())
            {
                Object value = entry.getValue();
                String key = entry.getKey();
                // Each value goes to the putter for its boxed type; values of any other type, and
                // sets where string sets aren't supported, are dropped, so the restored store can
                // hold fewer keys than the backup.
                if (value instanceof Boolean)
                {
                    editor.putBoolean(key, ((Boolean) value).booleanValue());
                }
                else if (value instanceof Float)
                {
                    editor.putFloat(key, ((Float) value).floatValue());
                }
                else if (value instanceof Integer)
                {
                    editor.putInt(key, ((Integer) value).intValue());
                }
                else if (value instanceof Long)
                {
                    editor.putLong(key, ((Long) value).longValue());
                }
                else if (value instanceof String)
                {
                    editor.putString(key, ((String) value));
                }
                else if (value instanceof Set && DeviceUtils.hasStringSetSupport())
                {
                    // Treats each set as holding Strings, as getAll produces for string-set
                    // preferences.
                    editor.putStringSet(key, (Set<String>) value);
                }
            }
            editor.commit();
            bReturn = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (objectReader != null)
            {
                try
                {
                    objectReader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }

        return bReturn;
    }

    public static SharedPreferences getPreferences(Context context)
    {
        // The same named file used by every other helper, so callers outside this class reach the
        // store the statics were loaded from.
        return context.getSharedPreferences("com.nortetec.hebdate_preferences", Context.MODE_PRIVATE);
    }

    // The stored time is AES-encrypted, hex-encoded, with a key derived from the device's Android ID
    private static long decryptTime(Context context, String encryptedTime)
    {
        long time = 0;

        String s_androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (s_androidId == null)
        {
            // Without an ANDROID_ID a fixed fallback string is used, the same one encryptTime
            // uses, so both feed the same input to CipherHelper.getRawKey.
            s_androidId = "1234567890";
        }

        try
        {
            byte [] keyBytes = CipherHelper.getRawKey(s_androidId.getBytes());
            // Hex decoding turns each pair of characters into one byte: "7f" gives 127, and "ff"
            // gives 255, which byteValue turns into -1; an odd trailing character is ignored.
            byte [] encryptedBytes = new byte[encryptedTime.length() / 2];
            for (int index = 0; index < encryptedBytes.length; index++)
            {
                String s = encryptedTime.substring(index * 2, index* 2 + 2);
                encryptedBytes[index] =  Integer.valueOf(s, 16).byteValue();
            }

            SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            byte[] decrypted = cipher.doFinal(encryptedBytes);
            // The plaintext is the decimal string encryptTime produced; any failure (bad hex, a
            // different key, padding, non-numeric text) is swallowed and leaves time at 0.
            time = Long.parseLong(new String(decrypted));
}
        catch(Exception e) {}

        return time;
    }

    /**
     * Encrypts the decimal string of the given time with a key from CipherHelper.getRawKey over
     * the device ID and returns the ciphertext as hex from CipherHelper.toHex; returns an empty
     * string if any step throws.
     */
    private static String encryptTime(Context context, long encryptedTime)
    {
        String s = "";
        String s_androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (s_androidId == null)
        {
            s_androidId = "1234567890";
        }

        try
        {
            String s_timeToEncrypt = Long.toString(encryptedTime);
            byte [] keyBytes = CipherHelper.getRawKey(s_androidId.getBytes("UTF-8"));
            byte [] timeBytes = s_timeToEncrypt.getBytes();

            SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            byte[] encrypted = cipher.doFinal(timeBytes);
            s = CipherHelper.toHex(encrypted);
        }
        catch(Exception e) {}

        return s;
}

    /**
     * Re-reads every cached field from the store; called by loadDefaults and on each change event.
     * List-type values are stored as strings and parsed with Integer.parseInt, which throws
     * NumberFormatException for a non-numeric stored value.
     */
    private static void loadPreferences(Context context)
	{
		SharedPreferences sharedPreferences = getPreferences(context);
		language = sharedPreferences.getString("preferences_language", "");
		weekStart = Integer.parseInt(sharedPreferences.getString("preferences_week_starts", "2"));
		holidayIsrael = sharedPreferences.getBoolean("preferences_holiday_israel", false);
		showNamesInHebrew = sharedPreferences.getBoolean("preferences_show_names_in_hebrew", true);
		showSecularHolidays = sharedPreferences.getBoolean("preferences_show_secular_holidays", false);
		showSefiraInMonthView = sharedPreferences.getBoolean("preferences_show_sefira_in_monthview", false);
		// When the string key is absent, its default comes from the older boolean key: true gives
		// "2", false gives "0". Value 1 sets monthRightToLeft, 2 sets secularRightToLeft, and any
		// other number leaves both false; for example, no string key and the boolean true yields
		// 2, so only secularRightToLeft is true.
		int monthRightToLeftValue = Integer.parseInt(sharedPreferences.getString("preferences_month_right_to_left",
				sharedPreferences.getBoolean("preferences_secular_right_to_left", false) ? "2" : "0"));
		monthRightToLeft = monthRightToLeftValue == 1;
		secularRightToLeft = monthRightToLeftValue == 2;
		monthViewAllowPinchZoom = sharedPreferences.getBoolean("preferences_month_view_allow_pinch_zoom", true);
		detailsViewAllowPinchZoom = sharedPreferences.getBoolean("preferences_details_view_allow_pinch_zoom", true);
		showSeconds = sharedPreferences.getBoolean("preferences_show_seconds", true);
		// Unset means follow the system's 24-hour setting.
		twentyFourHour = sharedPreferences.getBoolean("preferences_twentyfour_hour", DateFormat.is24HourFormat(context));
		strictMga = sharedPreferences.getBoolean("preferences_strict_mga", false);
		strictMinchahGedolah = sharedPreferences.getBoolean("preferences_strict_minchah_gedolah", false);
		defaultCalendarLunar = sharedPreferences.getBoolean("preferences_default_calendar_lunar", false);
		defaultLocation = sharedPreferences.getInt("preferences_default_location", 0);
		// Must follow the defaultLocation read, since an unset last location falls back to it.
		lastLocation = sharedPreferences.getInt("preferences_last_location", defaultLocation);
		defaultCalendar = sharedPreferences.getString("preference_defaultCalendar", null);
		monthViewDoubleTapAction = Integer.parseInt(sharedPreferences.getString("preferences_month_view_double_tap_action", "3"));
		monthViewShowEventDetails = sharedPreferences.getBoolean("preferences_month_view_show_event_details", DeviceUtils.getBooleanResource(context, R.bool.show_details_in_month));
		hideDeclined = sharedPreferences.getBoolean("preferences_hide_declined", false);
        defaultCellHeight = sharedPreferences.getInt("preferences_default_cell_height", 0);
        defaultReminder = Integer.parseInt(sharedPreferences.getString("preferences_default_reminder","-1"));
        detailedView = sharedPreferences.getInt("preferred_detailedView", 2);
        hebrewTextDirection = sharedPreferences.getInt("preferences_hebrew_text_direction", -1);
        // An empty value selects the current time; otherwise decryption runs and yields 0 if it
        // fails.
        String s_defaultTime = sharedPreferences.getString("preferences_default_type", "");
        if (s_defaultTime.length() == 0)
        {
            defaultTime = System.currentTimeMillis();
        }
        else
        {
            defaultTime = decryptTime(context, s_defaultTime);
        }
    }

    public static boolean isShowNamesInHebrew()
	{
		return showNamesInHebrew;
	}

	public static boolean isHolidayIsrael()
	{
		return holidayIsrael;
	}

	public static boolean isShowSecularHolidays()
	{
		return showSecularHolidays;
	}

	public static boolean isShowSefiraInMonthView()
	{
		return showSefiraInMonthView;
	}

	public static boolean isMonthViewAllowPinchZoom()
	{
		return monthViewAllowPinchZoom;
	}

	public static boolean isDetailsViewAllowPinchZoom()
	{
		return detailsViewAllowPinchZoom;
	}

	public static boolean isTwentyFourHour()
	{
		return twentyFourHour;
	}

	public static boolean isShowSeconds()
	{
		return showSeconds;
	}

	public static boolean isStrictMga()
	{
		return strictMga;
	}

	public static boolean isStrictMinchahGedolah()
	{
		return strictMinchahGedolah;
	}

	public static int getMonthViewDoubleTapAction()
	{
		return monthViewDoubleTapAction;
	}

	public static boolean isMonthViewShowEventDetails()
	{
		return monthViewShowEventDetails;
	}

	public static boolean isHideDeclined()
	{
		return hideDeclined;
	}

	public static int getDefaultCellHeight()
	{
		return defaultCellHeight;
	}

	/**
	 * Updates cache and store together, so getters see the value at once without waiting for a
	 * reload.
	 */
	public static void setDefaultCellHeight(Context context, int defaultCellHeight)
	{
		CalendarPreferenceActivity.defaultCellHeight = defaultCellHeight;
		putIntPreference(context, "preferences_default_cell_height", defaultCellHeight);
	}

    public static int getDefaultReminder()
    {
        return defaultReminder;
    }

    public static int getDetailedView()
    {
        return detailedView;
    }

    public static int getHebrewTextDirection()
    {
        return hebrewTextDirection;
    }

    public static void setHebrewTextDirection(Context context, int hebrewTextDirection)
    {
        CalendarPreferenceActivity.hebrewTextDirection = hebrewTextDirection;
        putIntPreference(context, "preferences_hebrew_text_direction", hebrewTextDirection);
    }

    public static int getDefaultLocation()
	{
		return defaultLocation;
	}

	public static void setDefaultLocation(Context context, int defaultLocation)
	{
		// Compares against the cache and commits only on a change; before the cache is loaded it
		// holds 0, so passing 0 then writes nothing.
		if (CalendarPreferenceActivity.defaultLocation != defaultLocation)
		{
			CalendarPreferenceActivity.defaultLocation = defaultLocation;
			putIntPreference(context, "preferences_default_location", defaultLocation);
		}
	}

	public static int getLastLocation()
	{
		return lastLocation;
	}

	public static void setLastLocation(Context context, int lastLocation)
	{
		if (CalendarPreferenceActivity.lastLocation != lastLocation)
		{
			CalendarPreferenceActivity.lastLocation = lastLocation;
			putIntPreference(context, "preferences_last_location", lastLocation);
		}
	}

	public static boolean isDefaultCalendarLunar()
	{
		return defaultCalendarLunar;
	}

	public static String getDefaultCalendar()
	{
		return defaultCalendar;
	}

	public static void setDefaultCalendar(Context context, String defaultCalendar)
	{
		// Unlike the location setters, this writes on every call, even when the name is unchanged.
		CalendarPreferenceActivity.defaultCalendar = defaultCalendar;
		putStringPreference(context, "preference_defaultCalendar", defaultCalendar);
	}

	/**
	 * android.R.id.home is handled like the back key and reported as consumed; other items go to
	 * the superclass's a, whose result is returned.
	 */
	@Override
	public final boolean a(com.actionbarsherlock.a.j item)
	{
		boolean bReturn;

		switch (item.getItemId())
		{
			case android.R.id.home:
			onBackPressed();
			bReturn = true;
			break;

			default:
			bReturn = super.a(item);
			break;
		}

		return bReturn;
	}

	@Override
	public void onBackPressed()
	{
		// REORDER_TO_FRONT with SINGLE_TOP brings an existing MainActivity forward instead of
		// stacking a new one; finish then removes this screen from the back stack.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = super.a().getActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
		// Must precede addPreferencesFromResource so that the preferences inflated next read and
		// write this named file.
		getPreferenceManager().setSharedPreferencesName("com.nortetec.hebdate_preferences");
		addPreferencesFromResource(R.xml.preferences);
		// Paired with the unregister call in onDestroy; each change then reloads the static cache.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Before Ice Cream Sandwich the language option is removed from the general category.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			((PreferenceCategory) findPreference("general_category")).removePreference(
					findPreference("preferences_language"));
		}

		// When HebDate reports a Hebrew locale value, the option to show names in Hebrew is
		// removed.
		if (HebDate.isHebrewLocaleValue())
		{
			((PreferenceCategory) findPreference("general_category")).removePreference(
					findPreference("preferences_show_names_in_hebrew"));
		}

        try
        {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The summary shows the package's versionName; if the package can't be resolved, "?"
			// is shown instead.
			findPreference("build_version").setSummary(packageInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			findPreference("build_version").setSummary("?");
		}
	}

    @Override
    protected void onDestroy()
    {
        // Stops change callbacks before the activity goes away, then copies the whole store to the
        // backup file every time this screen is destroyed; a failed backup is ignored here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        backupPreferences(this);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null)
		{
			if (preference instanceof PreferenceScreen)
			{
				// Nested screens open in their own dialog; giving it a new drawable from the
				// activity background's constant state matches this window without two windows
				// sharing one drawable instance.
				if (((PreferenceScreen) preference).getDialog() != null)
				{
					((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(
							this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());

				}
			}
		}
		// Returns false no matter how the superclass handled the click.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Ignores which key changed and reloads every cached value, using the application context.
		loadPreferences(getApplicationContext());
	}
}
