/*
 * Keeps every app setting in static fields and hosts the settings screen that edits them.
 * loadPreferences reads the private preferences file into those fields and passes several of them
 * on to FeatureFlags. Getters return the cached values, and setters write both the field and the
 * file. While the activity is open it listens for changes, and each change reloads every field.
 * When the user leaves by back or up, the activity refreshes application values, applies the time
 * zone, reschedules date-change work and relaunches the app's launch activity. The getters return
 * Java defaults until loadPreferences has run.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings screen and the process-wide cache of stored settings are one class, so the static
 * members work even when no activity instance exists.
 */
public class Prefs extends DelegatingPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * True when none of the three default-type keys is stored. Set in loadPreferences and used to
	 * choose the default settingsVersion.
	 */
	private static boolean isFreshInstall;
	private static boolean useFloatingToolbars;
	private static int defaultReminder;
	private static int defaultLocation;
	private static boolean hasImmersiveResource;
	private static boolean hideDeclined;
	private static int detailedViewMode;
	private static int doubleTapAction;
	private static ArrayList<ZmanimFragment.ZmanimItem> zmanimSectionOrder;
	private static int settingsVersion;
	private static boolean hideBanners;
	/**
	 * A bit mask read by isAlternateDayOnTop. Bit 1 applies to right-to-left layouts and bit 2 to
	 * left-to-right ones.
	 */
	private static int alternateDayOption;
	private static int defaultCellHeight;
	private static boolean specialLayout;
	private static String defaultCalendar;
	private static boolean holidayIsrael;
	private static boolean useEndLettersInHebrewYears;
	private static boolean monthViewLeftUpFlipped;
	private static boolean hebdatebarDusk;
	private static boolean homeTzEnabled;
	private static boolean showEventTime;
	private static boolean monthViewAllowPinchZoom;
	private static boolean showHebdatebar;
	private static int weekStartsOn;
	private static boolean showSefiraInMonthView;
	private static int hebrewTextDirection;
	private static String homeTz;
	private static String theme;
	private static int defaultActionLaunch;
	/**
	 * Stays false until initImmersiveFlag copies hasImmersiveResource. Because that resource value
	 * is read in loadPreferences, initImmersiveFlag gives the resource value only after a load.
	 */
	private static boolean immersiveEnabled = false;
	private static boolean showSecularHolidays;
	private static boolean showDetailsOtherMonth;
	private static boolean hebdatebarShowAsService;
	private static boolean strictMinchahGedolah;
	private static int lastLocation;
	private static boolean showSeconds;
	private static boolean monthRtlSecondOption;
	private static boolean useElevation;
	private static boolean showNamesInHebrew;
	private static boolean showEventDetailsAcrossDays;
	private static boolean showTitleAllMonths;
	private static boolean detailsPinchZoom;
	private static boolean showEventDetails;
	private static boolean twentyFourHourZmanim;
	private static boolean monthRightToLeft;
	private final String backupFileName = "backup.hebdate";
	/**
	 * onBackPressed clears this before the activity is destroyed, so onDestroy skips the refresh
	 * that onBackPressed has already done.
	 */
	private boolean shouldBackupOnExit = true;

	/**
	 * Every static accessor goes through this one file name. The settings screen sets the same
	 * name in onCreate, so both read and write the same data.
	 */
	public static SharedPreferences sharedPrefs(Context context) {
		return context.getSharedPreferences("com.nortetec.hebdate_preferences", Context.MODE_PRIVATE);
	}

    /**
     * Fills in the defaults declared in R.xml.preferences. Because readAgain is false,
     * PreferenceManager applies them only if defaults have not been set before.
     */
    public static void setDefaultPreferenceValues(HebDateApplication application) {
        PreferenceManager.setDefaultValues(application, "com.nortetec.hebdate_preferences", Context.MODE_PRIVATE, R.xml.preferences, false);
    }

    public static void reloadPreferences(HebDateApplication app) {
        loadPreferences(app);
    }

	/**
	 * List-type settings are stored as strings and go through Integer.parseInt, so a stored value
	 * that is not numeric throws NumberFormatException. Every field is reassigned on each call, so
	 * a reload never keeps a stale value.
	 */
	private static void loadPreferences(Context context) {
        SharedPreferences preferences = sharedPrefs(context);
        preferences.getString("preferences_language", "");
		context.getResources();
		theme = preferences.getString("preferences_theme", "light");
        weekStartsOn = Integer.parseInt(preferences.getString("preferences_week_starts", "2"));
        // Boolean.parseBoolean returns true only for the text "true", ignoring case, so any other
        // resource text makes the default false.
        holidayIsrael = preferences.getBoolean("preferences_holiday_israel", Boolean.parseBoolean(context.getResources().getString(R.string.default_preferences_holiday_israel)));
        showNamesInHebrew = preferences.getBoolean("preferences_show_names_in_hebrew", true);
        useEndLettersInHebrewYears = preferences.getBoolean("preferences_use_endletters_in_hebrew_years", Boolean.parseBoolean(context.getResources().getString(R.string.default_preferences_holiday_israel)));
        showSecularHolidays = preferences.getBoolean("preferences_show_secular_holidays", Boolean.parseBoolean(context.getResources().getString(R.string.default_preferences_holiday_israel)));
        showSefiraInMonthView = preferences.getBoolean("preferences_show_sefira_in_monthview", false);
        // The newer list key wins when it is present. Otherwise the legacy boolean picks "2" when
        // true or "0" when false. For example, legacy true with no new key gives 2, so
        // monthRtlSecondOption is true and monthRightToLeft is false. A stored value of 1 sets
        // only monthRightToLeft.
        int monthRtlValue = Integer.parseInt(preferences.getString("preferences_month_right_to_left", preferences.getBoolean("preferences_secular_right_to_left", false) ? "2" : "0"));  // Falls back to the preferences_secular_right_to_left setting
        monthRightToLeft = (monthRtlValue == 1);
        monthRtlSecondOption = (monthRtlValue == 2);
		// Without the new key, legacy true maps to 3, which sets both bits and puts the alternate
		// day on top in both directions. Legacy false maps to 1, which covers right-to-left only.
		alternateDayOption = Integer.parseInt(preferences.getString("preferences_month_view_show_alternate_day_on_top_options", preferences.getBoolean("preferences_month_view_show_alternate_day_on_top", false) ? "3" : "1"));
		monthViewLeftUpFlipped = preferences.getBoolean("preferences_month_view_left_up_flipped", false);
        monthViewAllowPinchZoom = preferences.getBoolean("preferences_month_view_allow_pinch_zoom", true);
        detailsPinchZoom = preferences.getBoolean("preferences_details_view_allow_pinch_zoom", true);
        hideBanners = preferences.getBoolean("preferences_hide_banners", true);
        useFloatingToolbars = preferences.getBoolean("preferences_floating_toolbars", Boolean.parseBoolean(context.getString(R.string.default_preferences_floating_toolbars)));
        showDetailsOtherMonth = preferences.getBoolean("preferences_month_view_show_details_other_month", true);
        showTitleAllMonths = preferences.getBoolean("preferences_month_view_show_title_all_months", true);
        // With no stored value, the bar defaults to on only from API 14 upward.
        showHebdatebar = preferences.getBoolean("preferences_show_hebdatebar", Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        hebdatebarShowAsService = preferences.getBoolean("preferences_hebdatebar_show_as_service", context.getResources().getBoolean(R.bool.default_preferences_hebdatebar_show_as_service));
        hebdatebarDusk = preferences.getBoolean("preferences_hebdatebar_dusk", true);
        showSeconds = preferences.getBoolean("preferences_show_seconds", true);
		int twentyFourHourNMode = Integer.parseInt(preferences.getString("preferences_twentyfour_hour_zmanim", "0"));
		// Mode 2 forces 24-hour times and mode 0 follows the system setting. Any other value, such
		// as 1, gives 12-hour times. For example, mode 0 on a device set to 24-hour gives true.
		twentyFourHourZmanim = (twentyFourHourNMode == 2 || (twentyFourHourNMode == 0 && DateFormat.is24HourFormat(context)));
        preferences.getBoolean("preferences_strict_mga", false);
        strictMinchahGedolah = preferences.getBoolean("preferences_strict_minchah_gedolah", false);
        useElevation = preferences.getBoolean("preferences_zmanim_use_elevation", true);
		// A stored launch action always wins. Without one, the legacy lunar flag chooses 5 when
		// set and 4 otherwise.
		int defaultDefaultActionLaunch = preferences.getBoolean("preferences_default_calendar_lunar", false) ? 5 : 4;
		defaultActionLaunch = Integer.parseInt(preferences.getString("preferences_default_action_launch", String.valueOf(defaultDefaultActionLaunch)));
		defaultLocation = preferences.getInt("preferences_default_location", 0);
		// Falls back to defaultLocation, so defaultLocation must be read first, as on the line
		// above.
		lastLocation = preferences.getInt("preferences_last_location", defaultLocation);
		defaultCalendar = preferences.getString("preference_defaultCalendar", null);
		doubleTapAction = Integer.parseInt(preferences.getString("preferences_month_view_double_tap_action", "3"));
		showEventDetails = preferences.getBoolean("preferences_month_view_show_event_details", CalendarUtils.getBoolean(context, R.bool.default_preferences_show_event_details));
		showEventTime = preferences.getBoolean("preferences_month_view_show_event_time", CalendarUtils.getBoolean(context, R.bool.default_preferences_show_event_time));
		showEventDetailsAcrossDays = preferences.getBoolean("preferences_month_view_show_event_details_across_days", true);
		hideDeclined = preferences.getBoolean("preferences_hide_declined", false);
		homeTzEnabled = preferences.getBoolean("preferences_home_tz_enabled", false);
		homeTz = preferences.getString("preferences_home_tz", Time.getCurrentTimezone());
		defaultCellHeight = preferences.getInt("preferences_default_cell_height", 0);
		defaultReminder = Integer.parseInt(preferences.getString("preferences_default_reminder", "-1"));
		detailedViewMode = preferences.getInt("preferred_detailedView", 2);
		hebrewTextDirection = preferences.getInt("preferences_hebrew_text_direction", -1);
		zmanimSectionOrder = ZmanimFragment.parseZmanimSettings(preferences.getString("zmanim_section_order", null));
		isFreshInstall = (preferences.getString("preferences_default_type_newest", null) == null &&
				preferences.getString("preferences_default_type_new", null) == null &&
				preferences.getString("preferences_default_type", null) == null);
		// A fresh install starts at version 2, and an older install without the key starts at 1
		// until upgradeSettingsVersion writes 2.
		settingsVersion = preferences.getInt("settings_version", (isFreshInstall ? 2 : 1));

		// These two come from resources, not from the preferences file, so they follow the device
		// configuration.
		specialLayout = context.getResources().getBoolean(R.bool.is_large_layout);
		hasImmersiveResource = context.getResources().getBoolean(R.bool.default_preferences_immersive_mode);

		// Runs after all fields are assigned, so FeatureFlags receives the values from this load
		// rather than the previous one.
		FeatureFlags.setFlagOne(HebDateApplication.isRightToLeft());
		FeatureFlags.setFlagTwo(HebDateApplication.isRightToLeft());
		FeatureFlags.setFlagThree(HebDateApplication.isFlagBitTwo());
		FeatureFlags.setFlagFour(useElevation);
		FeatureFlags.setFlagFive(strictMinchahGedolah);
		FeatureFlags.setFlagSix(holidayIsrael);
		FeatureFlags.setFlagEight(useEndLettersInHebrewYears);
        FeatureFlags.setFlagSeven(showSecularHolidays);

		// Load the calendar names
		JewishCalendar.initNames(context);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final HebDateApplication application = (HebDateApplication) getApplication();
        application.logEvent("SCREEN", "CREATE", "Preference Activity");

        // Set up the action bar for this activity
        if (delegate == null)
        {
            // The delegate field is created lazily here if it is not already set, and it supplies
            // the support action bar.
            delegate = AppCompatDelegate.create(this, null);
        }
        ActionBar bar = delegate.getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
		
		// Load the preference hierarchy
        getPreferenceManager().setSharedPreferencesName("com.nortetec.hebdate_preferences");
        addPreferencesFromResource(R.xml.preferences);
		final PreferenceScreen rootScreen = getPreferenceScreen();
		// From here on, every edit made on this screen triggers onSharedPreferenceChanged and a
		// full reload. onDestroy removes the listener.
		rootScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Remove OS not supported preferences
		// Language preference for 4.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((PreferenceGroup) findPreference("group_language")).removePreference(findPreference("preferences_language"));
		}
		
		// Hebrew names option is not needed when the app is in Hebrew
		if (HebDateApplication.isHebrew()) {
			((PreferenceGroup) findPreference("group_language")).removePreference(findPreference("preferences_show_names_in_hebrew"));
		}
		
		// Hebdatebar options depend on bar support and on notifications being enabled
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && HebDateBarNotifier.isBarShown()) {
			// The shortcut to the system notification settings stays only while notifications for
			// the app are turned off.
			if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
				((PreferenceGroup) ((PreferenceGroup) findPreference("group_display")).findPreference("group_hebdatebar")).removePreference(findPreference("preferences_launch_notifications_settings"));
			}
		} else {
			// The bar is unsupported or not shown, so its toggles are disabled and the
			// notification shortcut is removed.
			PreferenceGroup hebdatebarCategory = (PreferenceGroup) ((PreferenceGroup) findPreference("group_display")).findPreference("group_hebdatebar");
			hebdatebarCategory.findPreference("preferences_show_hebdatebar").setEnabled(false);
			hebdatebarCategory.findPreference("preferences_hebdatebar_dusk").setEnabled(false);
			hebdatebarCategory.removePreference(findPreference("preferences_launch_notifications_settings"));
		}
		
		// Without a valid code, hide the banner option and allow only the light theme
		if (CalendarUtils.checkCode(this, 123597) != 123597) {
			final PreferenceGroup displayCategory = (PreferenceGroup) findPreference("group_display");
			displayCategory.removePreference(findPreference("preferences_hide_banners"));
            // This local variable hides the static field of the same name. Only the list
            // preference's choices change here, never the stored theme.
            ListChoicePreference theme = (ListChoicePreference) displayCategory.findPreference("preferences_theme");
            theme.entryValues = new CharSequence[]{"light"};
            // Any adapter already built for the list also gets its enabled values narrowed, so it
            // matches the reduced entry values.
            if (theme.adapter != null) {
                theme.adapter.enabledValues = theme.entryValues;
            }
		}

		ListPreference homeTzPreference = (ListPreference) rootScreen.findPreference("preferences_home_tz");
		// The instance is not kept. The time-zone table is then read through the static
		// getAllEntries, where row 0 supplies the stored ids and row 1 the displayed names.
		new TimeZoneList(this, Time.getCurrentTimezone(), System.currentTimeMillis());
		CharSequence[][] timeZones = TimeZoneList.getAllEntries();
		homeTzPreference.setEntryValues(timeZones[0]);
		homeTzPreference.setEntries(timeZones[1]);

        try {
            // If the package lookup fails, the version summary shows "?" instead.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Preference version = findPreference("build_version");
            version.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Preference version = findPreference("build_version");
            version.setSummary("?");
        }

        final View parentView = getWindow().getDecorView().findViewById(android.R.id.content);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new PreferenceLayoutListener(this, parentView));

        // onPreferenceTreeClick repeats this same root-view setup for nested screen dialogs, so
        // keep the two in step when changing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isImmersiveActive()) {
            // Immersive setup on the window's root view
            HighlightView i = new HighlightView(getWindow().getDecorView().getRootView());
            i.setMode(1, 2);
            i.setMode(2, 3);
            i.setEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        final HebDateApplication application = (HebDateApplication) getApplication();
        Class<?> activityClass = this.getClass();
        // The screen is reported to analytics only when the analytics object exists.
        if (application.analytics != null) {
            application.analytics.setCurrentScreen(this, "Preference Activity", activityClass.getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, so the refresh below does not trigger reloads through this activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (this.shouldBackupOnExit) {
            HebDateApplication.initValues(getApplicationContext());
            // "auto" is passed whenever the home time zone is disabled, whatever zone is stored.
            CalendarUtils.setTimeZone(this, Prefs.isHomeTzEnabled() ? Prefs.getHomeTz() : "auto");
            DateChangeReceiver.rescheduleAll(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The value returned by super is ignored. This method returns false regardless.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        // Give a nested screen's dialog the activity background and the same immersive setup
        if (preference != null && preference instanceof PreferenceScreen) {
            final Dialog dlg = ((PreferenceScreen) preference).getDialog();
            if (dlg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isImmersiveActive()) {
                // newDrawable from the constant state gives the dialog its own drawable instance,
                // built from the activity background, rather than the same object.
                dlg.getWindow().getDecorView().setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                HighlightView i = new HighlightView(dlg.getWindow().getDecorView().getRootView());
                i.setMode(1, 2);
                i.setMode(2, 3);
                i.setEnabled(true);
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button goes through onBackPressed, so it gets the same refresh and relaunch.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super runs first and finishes the activity. The refresh and relaunch below still run
        // afterwards in this call.
        super.onBackPressed();

        // Update static values
        HebDateApplication.initValues(getApplicationContext());
        CalendarUtils.setTimeZone(this, Prefs.isHomeTzEnabled() ? Prefs.getHomeTz() : "auto");
        DateChangeReceiver.rescheduleAll(this);

		// Restart the Main Activity with the lunar date Intent info
        this.shouldBackupOnExit = false;
        Bundle bundle = new Bundle();
        bundle.putInt("NOTIFY_APP_DATA_CHANGE", 1);
        AdClientSettings a = HebDateApplication.getSession();
        // The change notice is handed over only when a session exists.
        if (a != null) {
            a.handle(bundle);
        }
        HebDateBarNotifier.applyEnabled(getApplicationContext(), true);
        WidgetProvider.updateAll(getApplicationContext(), false);
        JewishCalendar.clearCache();
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		// CLEAR_TASK together with NEW_TASK removes the current task's activities, so the launch
		// activity starts fresh with the reloaded settings.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Forwards the lunar day this screen was opened with, or 0 when it has none.
		i.putExtra("INTENT_LUNAR_DAY", getIntent().getIntExtra("INTENT_LUNAR_DAY", 0));
		startActivity(i);
    }

	/**
	 * Falls back to the resource array when no set is stored. A stored set comes back in the Set's
	 * iteration order, not necessarily the order it was entered.
	 */
	public static String[] getQuickResponses(Context context) {
		Set<String> set = sharedPrefs(context).getStringSet("preferences_quick_responses", null);
		if (set == null) {
			return context.getResources().getStringArray(R.array.quick_responses);
		} else {
			return set.toArray(new String[0]);
		}
	}

	/**
	 * False until setUserAcceptedDisclosure has stored a value.
	 */
	public static boolean hasAcceptedDisclosure(Context context) {
		return sharedPrefs(context).getBoolean("preferences_user_accepted_disclosure", false);
	}

	public static void setUserAcceptedDisclosure(Context context, boolean userAccepted) {
		SharedPreferences.Editor editor = sharedPrefs(context).edit();
		editor.putBoolean("preferences_user_accepted_disclosure", userAccepted);
		editor.apply();
	}

	static String getThemeName() {
		return theme;
	}

    public static int getWeekStartsOn() {
        return weekStartsOn;
    }

    public static int getFixedZero() {
        return 0;
    }

    static boolean isMonthRtlSecondOption() {
        return monthRtlSecondOption;
    }

    static boolean isMonthRightToLeft() {
        return monthRightToLeft;
    }

    public static boolean isShowNamesInHebrew() {
        return showNamesInHebrew;
    }

    /**
     * Like the other setters, this updates the cached field first and then writes with apply,
     * which commits asynchronously. While the settings screen is open, the write also triggers a
     * full reload.
     */
    public static void setShowNamesInHebrew(Context context, boolean showNamesInHebrew) {
        Prefs.showNamesInHebrew = showNamesInHebrew;
        SharedPreferences.Editor editor = sharedPrefs(context).edit();
        editor.putBoolean("preferences_show_names_in_hebrew", showNamesInHebrew);
        editor.apply();
    }

    public static boolean isUseEndLettersInHebrewYears() {
        return useEndLettersInHebrewYears;
    }

    public static boolean isHolidayIsrael() {
        return holidayIsrael;
    }

    public static void setHolidayIsrael(Context context, boolean holidayIsrael) {
        Prefs.holidayIsrael = holidayIsrael;
        SharedPreferences.Editor editor = sharedPrefs(context).edit();
        editor.putBoolean("preferences_holiday_israel", holidayIsrael);
        editor.apply();
    }

    public static boolean isShowSecularHolidays() {
        return showSecularHolidays;
    }

    public static void setShowSecularHolidays(Context context, boolean showSecularHolidays) {
        Prefs.showSecularHolidays = showSecularHolidays;
        SharedPreferences.Editor editor = sharedPrefs(context).edit();
        editor.putBoolean("preferences_show_secular_holidays", showSecularHolidays);
        editor.apply();
    }

    public static boolean isShowSefiraInMonthView() {
        return showSefiraInMonthView;
    }

    /**
     * For example, with option 1, right-to-left gives 1 & 1 = 1, which is true, while
     * left-to-right gives 1 & 2 = 0, which is false. With option 3, both directions give true.
     */
    public static boolean isAlternateDayOnTop(boolean rightToLeft) {
        return 0 != (alternateDayOption & (rightToLeft ? 1 : 2));
    }

	public static boolean isMonthViewLeftUpFlipped() {
		return monthViewLeftUpFlipped;
	}

    public static boolean isMonthViewAllowPinchZoom() {
        return monthViewAllowPinchZoom;
    }

    public static boolean isDetailsViewAllowPinchZoom() {
        return detailsPinchZoom;
    }

    public static boolean isShowHebdatebar() {
        return showHebdatebar;
    }

    /**
     * Clears both the cached flag and the stored value, so a later reload keeps the bar off.
     */
    public static void disableHebdatebar(MainActivity activity) {
        showHebdatebar = false;
        final SharedPreferences.Editor ed = sharedPrefs(activity).edit();
        ed.putBoolean("preferences_show_hebdatebar", false);
        ed.apply();
    }

    public static boolean isHebdatebarShowAsService() {
        return hebdatebarShowAsService;
    }

    public static boolean isHebdatebarDusk() {
        return hebdatebarDusk;
    }

    public static boolean isTwentyFourHourZmanim() {
        return twentyFourHourZmanim;
    }

    public static boolean isShowSeconds() {
        return showSeconds;
    }

    public static boolean isHideBanners() {
        return hideBanners;
    }

	public static boolean isFloatingToolbars() {
		return useFloatingToolbars;
	}

	public static int getDoubleTapAction() {
		return doubleTapAction;
	}

	public static boolean isShowDetailsOtherMonth() {
		return showDetailsOtherMonth;
	}

	public static boolean isShowEventDetails() {
		return showEventDetails;
	}

	public static boolean isShowEventTime() {
		return showEventTime;
	}

	public static boolean isShowEventDetailsAcrossDays() {
		return showEventDetailsAcrossDays;
	}

	public static boolean isHideDeclined() {
		return hideDeclined;
	}

	public static boolean isHomeTzEnabled() {
		return homeTzEnabled;
	}

	public static String getHomeTz() {
		return homeTz;
	}

	/**
	 * The enabled flag and the zone id are saved in two separate apply calls. Both cached fields
	 * are updated before their own write.
	 */
	public static void setHomeTz(Context context, boolean homeTzEnabled, String timeZoneId) {
		Prefs.homeTzEnabled = homeTzEnabled;
		SharedPreferences.Editor ed = sharedPrefs(context).edit();
		ed.putBoolean("preferences_home_tz_enabled", homeTzEnabled);
		ed.apply();
		homeTz = timeZoneId;
		sharedPrefs(context).edit().putString("preferences_home_tz", timeZoneId).apply();
	}

	public static int getDefaultCellHeight() {
		return defaultCellHeight;
	}

	public static void setDefaultCellHeight(Context activity, int pixels) {
		defaultCellHeight = pixels;
		SharedPreferences.Editor ed = sharedPrefs(activity).edit();
		ed.putInt("preferences_default_cell_height", pixels);
		ed.apply();
	}

	public static int getDefaultReminder() {
		return defaultReminder;
	}

	public static int getDetailedViewMode() {
		return detailedViewMode;
	}

	public static int getHebrewTextDirection() {
		return hebrewTextDirection;
	}

	public static void setHebrewTextDirection(Context context, int hebrewTextDirection) {
		Prefs.hebrewTextDirection = hebrewTextDirection;
		SharedPreferences.Editor ed = sharedPrefs(context).edit();
		ed.putInt("preferences_hebrew_text_direction", hebrewTextDirection);
		ed.apply();
	}

	public static ArrayList<ZmanimFragment.ZmanimItem> getZmanimSectionOrder() {
		return zmanimSectionOrder;
	}

	/**
	 * Keeps the caller's list as the cached value and stores its serialized form under
	 * zmanim_section_order.
	 */
	public static void setZmanimSectionOrder(Context context, ArrayList<ZmanimFragment.ZmanimItem> zmanimSectionOrder) {
		Prefs.zmanimSectionOrder = zmanimSectionOrder;
		String serializedData = ZmanimFragment.serializeZmanimSettings(zmanimSectionOrder);
		sharedPrefs(context).edit().putString("zmanim_section_order", serializedData).apply();
	}

	public static boolean isShowTitleAllMonths() {
		return showTitleAllMonths;
	}

	public static int getSettingsVersion() {
		return settingsVersion;
	}

	/**
	 * Sets version 2 in both the cache and the file, matching the default a fresh install gets.
	 */
	public static void upgradeSettingsVersion(HebDateApplication app) {
		settingsVersion = 2;
		SharedPreferences.Editor ed = sharedPrefs(app).edit();
		ed.putInt("settings_version", 2);
		ed.apply();
	}

	public static int getDefaultLocation() {
		return defaultLocation;
	}
	/**
	 * Compares with the cached value. If called before any load, a value of 0 matches the initial
	 * field and is not written.
	 */
	public static void setDefaultLocation(Context context, int defaultLocation) {
		if (Prefs.defaultLocation != defaultLocation) {
			Prefs.defaultLocation = defaultLocation;
			SharedPreferences.Editor ed = sharedPrefs(context).edit();
			ed.putInt("preferences_default_location", defaultLocation);
			ed.apply();
		}
	}

	public static int getLastLocation() {
		return lastLocation;
	}
	/**
	 * Writes only on change, like setDefaultLocation. It depends on the cache already holding the
	 * stored value.
	 */
	public static void setLastLocation(Context context, int lastLocation) {
		if (Prefs.lastLocation != lastLocation) {
			Prefs.lastLocation = lastLocation;
			SharedPreferences.Editor ed = sharedPrefs(context).edit();
			ed.putInt("preferences_last_location", lastLocation);
			ed.apply();
		}
	}

	/**
	 * Writes the key only when the newest key is absent, so later calls never replace it. Once it
	 * is stored, isFreshInstall turns false on the next load.
	 */
	static void ensureDefaultType(Context context, long timestamp) {
		boolean shouldChangeDefaultType = (sharedPrefs(context).getString("preferences_default_type_newest", null) == null);
		if (shouldChangeDefaultType) {
			// Generate the default type once and store it
			String defaultType = generateDeviceKey(context, timestamp);
			sharedPrefs(context).edit().putString("preferences_default_type_newest", defaultType).apply();
		}
	}

	public static int getDefaultActionLaunch() {
		return defaultActionLaunch;
	}

	public static String getDefaultCalendar() {
		return defaultCalendar;
	}

	/**
	 * Writes to the same file sharedPrefs uses, with the name given directly.
	 */
	public static void setDefaultCalendar(Context appContext, String accountName) {
		defaultCalendar = accountName;
		appContext.getSharedPreferences("com.nortetec.hebdate_preferences", Context.MODE_PRIVATE).edit().putString("preference_defaultCalendar", accountName).apply();
	}

	public static boolean isFreshInstallFlag() {
		return isFreshInstall;
	}

	public static boolean isSpecialLayout() {
		return specialLayout;
	}
	public static void initImmersiveFlag() {
		immersiveEnabled = hasImmersiveResource;
	}
	/**
	 * True only from API 18 upward, and only after initImmersiveFlag has copied a true resource
	 * value.
	 */
	public static boolean isImmersiveActive() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && immersiveEnabled;
	}
	public static boolean isNotSpecialLayout() {
		return !specialLayout;
	}

	/**
	 * The changed key is ignored. Any change reloads every cached setting and re-pushes
	 * FeatureFlags.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Prefs.loadPreferences(getApplicationContext());
	}

	private static String generateDeviceKey(Context context, long timestamp) {
		try {
			String deviceKey = "";
			try {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Builds an id of exactly 16 characters. For example, "abc" plus the suffix is cut
				// to "abc1234567890ABC". A null or empty id uses the suffix alone.
				String paddedId = TextUtils.isEmpty(androidId) ? "1234567890ABCDEF"
						: (androidId + "1234567890ABCDEF").substring(0, 16);
				String timestampText = Long.toString(timestamp);
				try {
					// The key method is looked up by reflection
					deviceKey = (String) Class.forName("o.cR").getDeclaredMethod("\u06e6", String.class, String.class, boolean.class).invoke(null, timestampText, paddedId, true);
				} catch (Throwable cause) {
					// Rethrows the underlying cause of the wrapping exception, so the logged
					// exception is the invoked method's own.
					throw cause.getCause();
				}
			} catch (Exception e) {
				// Any Exception is logged and swallowed, and deviceKey keeps the value it had
				// before the call.
				Crashlytics.logException(e);
			}
			return deviceKey;
		} catch (Throwable undeclared) {
			// Errors and other non-Exception throwables pass through unchanged, without being
			// declared.
			throw sneakyThrow(undeclared);
		}
	}


	/**
	 * The remaining helpers read or write any key in the shared file, without touching the cached
	 * fields.
	 */
	public static float getFloatPreference(Context context, String pref_name, float defaultValue) {
		return sharedPrefs(context).getFloat(pref_name, defaultValue);
	}

	public static void setStringPreference(Activity context, String pref_name, String value) {
		sharedPrefs(context).edit().putString(pref_name, value).apply();
	}

	public static void setIntPreference(MainActivity activity, String pref_name, int value) {
		final SharedPreferences.Editor ed = sharedPrefs(activity).edit();
		ed.putInt(pref_name, value);
		ed.apply();
	}

	public static void setFloatPreference(Context context, String pref_name, float value) {
		SharedPreferences prefs = sharedPrefs(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putFloat(pref_name, value);
		ed.apply();
	}

	public static JSONObject exportPreferencesJson(FeedbackActivity feedback) {
        final SharedPreferences preferences = sharedPrefs(feedback);
        JSONObject result;
        try {
            // Copies every stored entry into the JSON object. If that throws NullPointerException,
            // an object holding only the error text under JSONErrorPreferences is returned
            // instead.
            result = new JSONObject(preferences.getAll());
        } catch (NullPointerException ex) {
            result = new JSONObject();
            try {
                result.put("JSONErrorPreferences", ex.toString());
            } catch (JSONException e) {
            }
        }
        return result;
	}

    public static File getBackupDirectory() {
        // Returns null when there is no external directory. Otherwise it creates the backup
        // subfolder if it is missing.
        File extDir = CalendarUtils.getExternalDirectory();
        if (extDir == null) {
            return null;
        }
        File backupDir = new File(extDir, "backup");
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        return backupDir;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only OK results with a data URI are handled. Code 40 writes a backup to the chosen URI,
        // code 41 asks for confirmation before restoring from it, and other codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 40 && intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    BackupPreference.writeBackup(this, null, uri);
                }
            } else if (requestCode == 41 && intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    RestorePreference.showRestoreConfirm(this, null, uri);
                }
            }
        }
    }

	// Rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any throwable is thrown unchecked. The
		// RuntimeException return type lets callers write throw sneakyThrow(x) so the compiler
		// sees the path end.
		throw (T) thrown;
	}
}
