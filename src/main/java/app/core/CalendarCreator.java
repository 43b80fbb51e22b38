/*
 * Creates a local calendar account with its calendar and colour palette in the system calendar
 * provider, and can later add event colours to such calendars. createCalendar first checks through
 * calendarExists whether the provider has any calendar row, and only then calls insertCalendar,
 * which queues the calendar row and its colour rows and applies them in a single batch. Every
 * write goes to a URI from buildSyncUri, which marks the caller as a sync adapter for the account.
 * addMissingColors is separate and static: it finds calendars whose account type starts with LOCAL
 * and inserts event colour keys 1 to 11 for each one, one insert at a time.
 */
package app.core;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.R;

import java.util.ArrayList;

import android.provider.CalendarContract.Calendars;

@TargetApi(15)
public final class CalendarCreator {

    /**
     * Used to reach the content resolver and the app name string; set once by the constructor.
     */
    private Context context;

    public CalendarCreator(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when this call inserted the calendar. If any calendar already exists it
     * returns false without writing anything, and an exception thrown on the way is logged and
     * also gives false.
     */
    public final boolean createCalendar() {
        boolean created = false;
        if (!calendarExists()) {
            try {
                // The account type "LOCAL" is the value addMissingColors later matches with the
                // pattern LOCAL%.
                Account account = new Account("me@local.hebdate", "LOCAL");
                created = insertCalendar(account, context.getString(R.string.app_name));
            } catch (Exception e) {
                Log.e("CreateCalendar", e.getMessage());
                Crashlytics.logException(e);
                created = false;
            }
        }
        return created;
    }

    /**
     * Builds one calendar insert plus, from API 15, one calendar colour and eleven event colours,
     * and applies them together through applyBatch. Returns false if the batch throws; the
     * exception is logged and reported.
     */
    private boolean insertCalendar(Account account, String name) {
        boolean success = true;

        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        // The calendar provider accepts inserts into Calendars and Colors only from a sync
        // adapter, so the URI carries the sync adapter flag and the account.
        Uri calendarUri = buildSyncUri(Calendars.CONTENT_URI, account);
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, account.name);
        cv.put(Calendars.ACCOUNT_TYPE, account.type);
        cv.put("name", account.name);
        cv.put("ownerAccount", account.name);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        // Opaque red; the same value is also used as the calendar colour row with key 1 below.
        cv.put(Calendars.CALENDAR_COLOR, 0xFFFF0000);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, 700);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put("ownerAccount", account.name);
        cv.put("sync_events", 1);
        cv.put(Calendars.CALENDAR_TIME_ZONE, Time.getCurrentTimezone());
        // A VISIBLE value of 0 adds the calendar hidden.
        cv.put(Calendars.VISIBLE, 0);
        if (Build.VERSION.SDK_INT >= 14) {
            cv.put("maxReminders", 5);
            cv.put("allowedReminders", "0,1,2");
            cv.put("allowedAttendeeTypes", "0,1,2");
            cv.put("allowedAvailability", "0,1,2");
            cv.put("canModifyTimeZone", 1);
            cv.put("calendar_color", 0xFFFF0000);
        }
        ops.add(ContentProviderOperation.newInsert(calendarUri)
                .withValues(cv)
                .build());

        if (Build.VERSION.SDK_INT >= 15) {
            Uri colorUri = buildSyncUri(CalendarContract.Colors.CONTENT_URI,
                    account);
            // Calendar-type colour with key 1. Event colours below also start at key 1, but they
            // have a different colour type, so the two do not clash.
            ops.add(ContentProviderOperation.newInsert(colorUri)
                    .withValue(CalendarContract.Colors.ACCOUNT_NAME, account.name)
                    .withValue(CalendarContract.Colors.ACCOUNT_TYPE, account.type)
                    .withValue(CalendarContract.Colors.COLOR_TYPE,
                            CalendarContract.Colors.TYPE_CALENDAR)
                    .withValue(CalendarContract.Colors.COLOR_KEY, 1)
                    .withValue(CalendarContract.Colors.COLOR, 0xFFFF0000)
                    .withYieldAllowed(true)
                    .build());
            // Index 0 is never read, because the loop below starts at 1. Each key k from 1 to 11
            // takes allColors[k]; for example, key 3 gets 0xFFDBADFF.
            int allColors[] = {0, 0xFFA4BDFC/*PALE BLUE*/, 0xFF7AE7BF/*FADED BLUE*/,
                    0xFFDBADFF/*PALE PURPLE*/, 0xFFFF887C/*SALMON*/,
                    0xFFFBD75B/*ORANGE*/, 0XFFFFB878/*LIGHT ORANGE*/,
                    0xFF46D6DB/*GREEN*/, 0xFFE1E1E1/*GREY*/, 0xFF5484ED/*DARK BLUE*/,
                    0xFF51B749/*BRIGHT GREEN*/, 0xFFDC2127};/*RED*/
            // Eleven event colour inserts, keys 1 through 11.
            for (int color = 1; color < 12; color++) {
                ops.add(ContentProviderOperation.newInsert(colorUri)
                        .withValue(CalendarContract.Colors.ACCOUNT_NAME, account.name)
                        .withValue(CalendarContract.Colors.ACCOUNT_TYPE, account.type)
                        .withValue(CalendarContract.Colors.COLOR_TYPE,
                                CalendarContract.Colors.TYPE_EVENT)
                        .withValue(CalendarContract.Colors.COLOR_KEY, color)
                        .withValue(CalendarContract.Colors.COLOR, allColors[color])
                        .withYieldAllowed(true)
                        .build());
            }
        }

        try {
            // Applies the whole list in one batch. Because the calendar insert comes first in the
            // list, it is written before its colours.
            context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("CreateCalendar", "Calendar create Exception: " + e.toString());
            Crashlytics.logException(e);
            success = false;
        }

        return success;
    }

    /**
     * Returns a copy of uri with three query parameters: the sync adapter flag set to "true", the
     * account name and the account type.
     */
    private static Uri buildSyncUri(Uri uri, Account account) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
        builder.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name);
        builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type);
        return builder.build();
    }

    /**
     * Queries every calendar with no filter, so a calendar from any account makes this true. A
     * query that throws is reported and gives false.
     */
    private boolean calendarExists() {
        boolean exists = false;
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Calendars.CONTENT_URI, null, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return exists;
    }

    /**
     * For each calendar whose account type starts with LOCAL, inserts event colours with keys 1 to
     * 11. Existing keys are not checked first; a key the provider rejects as already present is
     * skipped. Any other exception stops the remaining inserts and is only logged. Does nothing
     * below API 15.
     */
    public static void addMissingColors(Context context) {
        // The Colors table exists only from API 15, so older devices return at once.
        if (Build.VERSION.SDK_INT < 15) {
            return;
        }
        final String[] selection = {"_id", Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_COLOR};
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // The LIKE pattern LOCAL% matches account types starting with LOCAL, including the
            // "LOCAL" type that createCalendar uses.
            cursor = cr.query(Calendars.CONTENT_URI, selection,
                    "(" + Calendars.ACCOUNT_TYPE + " LIKE ?)", new String[]{"LOCAL%"}, null);

            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                cursor.getLong(0);
                final String accountName = cursor.getString(1);
                final String accountType = cursor.getString(2);
                final int eventColor = cursor.getInt(3);

                // Each calendar gets its own sync adapter URI for its account, because colour rows
                // belong to an account.
                final Uri colorUri = CalendarContract.Colors.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                        .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .build();

                final ContentValues values = new ContentValues();
                int allColors[] = {eventColor, 0xFFA4BDFC/*PALE BLUE*/, 0xFF7AE7BF/*FADED BLUE*/,
                        0xFFDBADFF/*PALE PURPLE*/, 0xFFFF887C/*SALMON*/,
                        0xFFFBD75B/*ORANGE*/, 0XFFFFB878/*LIGHT ORANGE*/,
                        0xFF46D6DB/*GREEN*/, 0xFFE1E1E1/*GREY*/, 0xFF5484ED/*DARK BLUE*/,
                        0xFF51B749/*BRIGHT GREEN*/, 0xFFDC2127};/*RED*/
                for (int color = 1; color < 12; color++) {
                    // The same ContentValues is reused for every key, so it is cleared first to
                    // stop the previous key's values from carrying over.
                    values.clear();
                    values.put(CalendarContract.Colors.ACCOUNT_NAME, accountName);
                    values.put(CalendarContract.Colors.ACCOUNT_TYPE, accountType);
                    values.put(CalendarContract.Colors.COLOR_TYPE,
                            (color == 0
                                    ? CalendarContract.Colors.TYPE_CALENDAR
                                    : CalendarContract.Colors.TYPE_EVENT));
                    values.put(CalendarContract.Colors.COLOR_KEY, (color == 0 ? 1 : color));
                    // The loop index is both the colour key and the array index, so key 5 inserts
                    // 0xFFFBD75B.
                    values.put(CalendarContract.Colors.COLOR, allColors[color]);
                    try {
                        cr.insert(colorUri, values);
                    } catch (IllegalArgumentException alreadyExists) {
                        // This key is already registered for the account; keep adding the rest.
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } finally {
            // Closes the cursor whether the loop finishes, returns early or throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
