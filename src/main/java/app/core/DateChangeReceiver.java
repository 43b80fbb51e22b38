/*
 * Background job that keeps the app widgets in step with the calendar day and local dusk. Time,
 * date, timezone, boot and package-replaced broadcasts set both alarms again and refresh all
 * widgets. The midnight and dusk alarms target HebDateAppWidgetBroadcastReceiver; when their
 * actions arrive here, or a provider-changed action does, only the widgets refresh, and dusk sets
 * itself again. rescheduleAll runs the full sequence directly.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.format.DateUtils;

import com.nortetec.hebdate.appwidget.HebDateAppWidgetBroadcastReceiver;

import java.util.Calendar;

public class DateChangeReceiver extends JobIntentService {

	/**
	 * Enqueue work in {@link DateChangeReceiver}.
	 * See {@link #enqueueWork(Context, Class, int, Intent)}.
	 */
	public static void enqueue(Context context, Intent intent) {
		enqueueWork(context, DateChangeReceiver.class, 1300, intent);
	}

	@Override
	protected final void onHandleWork(Intent intent) {

		// A null intent is ignored; an intent without an action matches neither branch and does
		// nothing.
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED)
			    || action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_BOOT_COMPLETED)
			    || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
				// reschedule alarms
				scheduleMidnight(this);
				scheduleDusk(this);
				
				// update AppWidgets
				WidgetProvider.updateAll(this, false);
			} else if (action.equals("com.nortetec.hebdate.intent.broadcast.MIDNIGHT") || action.equals("com.nortetec.hebdate.intent.broadcast.DUSK")
			           || action.equals(Intent.ACTION_PROVIDER_CHANGED)) {

				// The dusk alarm fires once, so it must be set again here, while midnight repeats
				// daily on its own.
				if (action.equals("com.nortetec.hebdate.intent.broadcast.DUSK")) {
					// reschedule next Dusk
					scheduleDusk(this);
				}

				// update AppWidgets
				WidgetProvider.updateAll(this, action.equals(Intent.ACTION_PROVIDER_CHANGED));
			}
		}
	}

	private static void scheduleMidnight(android.content.ContextWrapper context) {

		// schedule this updater to occur after midnight
		Calendar next = Calendar.getInstance();
		// Moves to local midnight starting tomorrow, e.g. 15:42:10 on the 3rd becomes 00:00:00 on
		// the 4th.
		next.add(Calendar.DATE, 1);
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent updater = new Intent("com.nortetec.hebdate.intent.broadcast.MIDNIGHT");
		updater.setClass(context, HebDateAppWidgetBroadcastReceiver.class);
		// The different action keeps this PendingIntent apart from the dusk one despite sharing
		// request code 0, so each call replaces only the midnight alarm.
		PendingIntent pd = PendingIntent.getBroadcast(context, 0, updater, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (alarmMgr != null && pd != null) {
			alarmMgr.setRepeating(AlarmManager.RTC, // or RTC_WAKEUP
			    next.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, pd);
		}
	}

	private static void scheduleDusk(android.content.ContextWrapper context) {

		Calendar now = Calendar.getInstance();
		Calendar nextTime = null;

		// With no saved location, no dusk can be computed and no dusk alarm is set.
		Location2 loc = LocationWriter.loadLocation(Prefs.getLastLocation());
		if (loc == null)
			return;

		// take the first dusk, starting from yesterday, that is still ahead
		for (int i = -1; i <= 1; ++i) {
			// Each pass starts from local midnight of yesterday, today and tomorrow in turn and
			// stops at the first dusk after now.
			Calendar tomorrow = (Calendar) now.clone();
			tomorrow.add(Calendar.DATE, i);
			tomorrow.set(Calendar.HOUR_OF_DAY, 0);
			tomorrow.set(Calendar.MINUTE, 0);
			tomorrow.set(Calendar.SECOND, 0);

			DualCalendarDate date = new DualCalendarDate();
			// The setter takes year minus one and day of month minus one, with Calendar's month as
			// is; the absolute day it returns sets the Hebrew side.
			int absoluteDay = date.gregorian.setDate((short) (tomorrow.get(Calendar.YEAR) - 1), (short) tomorrow.get(Calendar.MONTH), (short) (tomorrow.get(Calendar.DAY_OF_MONTH) - 1));
			date.hebrew.setAbsoluteDay(absoluteDay);
			DayTimes times = new DayTimes(date, loc);

			// dusk time in hours, converted to seconds
			int tzSeconds = (int)((times.getTime(327687)*3600f));
			
			// The time is in hours, truncated to whole seconds, e.g. 19.5 hours adds 70200 seconds
			// to midnight, giving 19:30:00.
			tomorrow.add(Calendar.SECOND, tzSeconds);
			if (tomorrow.after(now)) {
				nextTime = tomorrow;
				break;
			}
		}

		if (nextTime != null) {

			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent updater = new Intent("com.nortetec.hebdate.intent.broadcast.DUSK");
			updater.setClass(context, HebDateAppWidgetBroadcastReceiver.class);
			PendingIntent pd = PendingIntent.getBroadcast(context, 0, updater, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			if (alarmMgr != null && pd != null)
				alarmMgr.set(AlarmManager.RTC, nextTime.getTimeInMillis(), pd);
		}
	}

	public static void rescheduleAll(Prefs prefs) {
		scheduleMidnight(prefs);
		scheduleDusk(prefs);
		WidgetProvider.updateAll(prefs, false);
	}
}
