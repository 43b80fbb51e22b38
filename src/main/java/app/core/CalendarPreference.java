/*
 * Adds a calendar shortcut to a preference dialog. Whether a calendar app exists is checked once
 * at construction, and only then does the dialog get a positive button. Pressing it first tries
 * the Google Calendar notification settings screen. If that cannot be opened, it falls back to the
 * AOSP calendar's settings activity and then to that app's launcher entry.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.crashlytics.android.Crashlytics;

public class CalendarPreference extends DialogPreference implements DialogInterface.OnClickListener {

	/**
	 * Fixed at construction, so a calendar app installed or removed later is not seen by this
	 * instance.
	 */
	private boolean calendarInstalled = false;
	
	public CalendarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		calendarInstalled = isCalendarInstalled(context);
	}

	public CalendarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		calendarInstalled = isCalendarInstalled(context);
	}
	
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        if (calendarInstalled) {
	        builder.setPositiveButton(R.string.cal_prefs,  this);
        }
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		// The fallback runs when Google Calendar is missing or its settings screen failed to
		// start.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (!openCalendarNotificationSettings(getContext())) {
				openCalendarSettings(getContext());
			}
		}
	}

    /**
     * Determines whether the Android calendar or Google calendar exist.
     */
    private static boolean isCalendarInstalled(Context context) {
        ApplicationInfo info = null;

        try {
            info = context.getPackageManager().getApplicationInfo("com.google.android.calendar", 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        
        // The AOSP calendar package is looked up only when Google Calendar was not found.
        if (info == null) {
        	try {
        		info = context.getPackageManager().getApplicationInfo("com.android.calendar", 0);
        	} catch (PackageManager.NameNotFoundException e) {
        		info = null;
        	}
        }
        
    	return info != null;
    }

	/**
	 * Attempts to open the notification settings for the Google Calendar app.
	 */
	private static boolean openCalendarNotificationSettings(Context context) {
	    ApplicationInfo info = null;

        try {
            info = context.getPackageManager().getApplicationInfo("com.google.android.calendar", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

	    Intent intent = new Intent();

        // The intent's shape depends on platform level. Level 26 and up uses the official package
        // extra, 21 to 25 pass package name and uid as plain extras, and older versions open the
        // app details page instead of notification settings.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, info.packageName);
        } else if (Build.VERSION.SDK_INT >= 21) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", info.packageName);
            intent.putExtra("app_uid", info.uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + info.packageName));
        }

        // Any failure to start the screen is logged to Crashlytics and reported as false, so the
        // caller can fall back.
        try {
            context.startActivity(intent);
	    } catch (Exception e) {
	    	Crashlytics.logException(e);
	        return false;
	    }
	
		return true;
	}

	/**
	 * Attempts to open the global Android Calendar app settings,
	 * falling back to launching the Android Calendar app.
	 */
	private static boolean openCalendarSettings(Context context) {
	    Intent intent = new Intent("com.android.calendar.CalendarSettingsActivity");
	    
	    try {
	    	context.startActivity(intent);
	    } catch (Exception e) {
	    	// If the settings action cannot be started, the calendar's launch intent is tried
	    	// instead; any exception from that second attempt yields false.
	    	intent = context.getPackageManager().getLaunchIntentForPackage("com.android.calendar");

	    	try {
	    		context.startActivity(intent);
	    	} catch (Exception ex) {
	    		return false;
	    	}
	    }
	
		return true;
	}
}
