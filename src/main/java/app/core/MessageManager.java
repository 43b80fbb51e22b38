/*
 * Keeps pushed messages in the SQLite table table_messages and turns them into system
 * notifications. storeMessages parses a JSON payload and converts its times from seconds to
 * milliseconds. For a test action it notifies each message at once; otherwise it upserts each one
 * through saveMessage and then calls rescheduleMessages. rescheduleMessages notifies messages that
 * are due and not yet shown, and sets an alarm for the next future one; markMessage sets the shown
 * time that notShownCondition filters on. saveMessage and readMessage share one column mapping,
 * and each notification attempt reports "received" or "blocked" through sendMessageEvent.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.nortetec.adclient.AdClientFirebaseMessagingService;
import com.nortetec.adclient.MessageDetailsActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageManager {
    // Bar whose show and dismiss requests are forwarded to the shared handler
    BaseTransientBottomBar transientBottomBar;

    public MessageManager(BaseTransientBottomBar transientBottomBar) {
        this.transientBottomBar = transientBottomBar;
    }

    /**
     * Shows the bar held here through its public show(), as the library's private handler is out of
     * reach.
     */
    public final void show() {
        transientBottomBar.show();
    }

    /**
     * Dismisses the bar held here through its public dismiss(); the event code is not passed on.
     */
    public final void dismiss(int event) {
        transientBottomBar.dismiss();
    }

    /**
     * Leaves transientBottomBar null, so an instance built this way serves only the static
     * members.
     */
    public MessageManager() {
    }

    /**
     * Upserts one message keyed by its id. readMessage must mirror this mapping exactly or values
     * land in the wrong fields.
     */
    public static void saveMessage(SQLiteDatabase db, MessageDetails message) {
        ContentValues map = new ContentValues();
        map.put("_id", Integer.valueOf(message.id));
        map.put("message_type", message.type);
        map.put("message_time", Long.valueOf(message.time));
        map.put("message_expires", Long.valueOf(message.expires));
        map.put("message_title", message.title);
        map.put("message_summary", message.summary);
        map.put("message_details", message.details);
        // Booleans are stored as 1 or 0; readMessage treats any non-zero value as true.
        map.put("message_alert", Integer.valueOf(message.isAlert ? 1 : 0));
        map.put("message_vibrate", Integer.valueOf(message.vibrate ? 1 : 0));
        map.put("message_start", Long.valueOf(message.startMillis));
        map.put("message_end", Long.valueOf(message.endTime));
        // Written on every save, so an update overwrites message_shown with whatever shownTime the
        // passed object holds; storeMessages never sets it.
        map.put("message_shown", Long.valueOf(message.shownTime));
        map.put("message_reserved_string_1", message.channel);
        map.put("message_share_image_url", message.shareImageUrl);
        map.put("message_share_link", message.shareLink);
        map.put("message_share_line_1", message.shareLine1);
        map.put("message_share_line_2", message.shareLine2);
        map.put("message_opened", Integer.valueOf(message.opened));
        // Tries an update first and inserts only when no row matched, which makes a repeated id
        // replace the stored row; a failed insert is swallowed and leaves the message unstored.
        if (db.update("table_messages", map, "_id LIKE ?", new String[]{String.valueOf(message.id)}) == 0) {
            try {
                db.insertOrThrow("table_messages", null, map);
            } catch (SQLException sqLException) {
            }
        }
    }

    /**
     * Expects ACTION and MESSAGES keys; each entry needs ID, type, time, expires and title, and
     * all other keys are optional.
     */
    public static void storeMessages(Context context, JSONObject json) {
        int i;
        AdClientSettings settings = AdClientSettings.getInstance();
        boolean isTestKey = false;
        try {
            SQLiteDatabase db;
            MessageDetails message;
            if (settings.databaseHelper == null) {
                // Lazily creates the shared helper from the application context; every database
                // method here repeats this check before touching the database.
                settings.databaseHelper = settings.new DatabaseHelper(settings.context.getApplicationContext());
            }
            db = settings.databaseHelper.getWritableDatabase();
            // A missing ACTION throws before the loop; isTestKey then stays false, so the
            // reschedule below still runs.
            isTestKey = json.getString("ACTION").equals("test");
            JSONArray messages = json.getJSONArray("MESSAGES");
            for (i = 0; i < messages.length(); i++) {
                boolean enabled;
                JSONObject oMessage = messages.getJSONObject(i);
                message = new MessageDetails();
                // A missing required key throws here and ends the loop at this message; later
                // entries are not processed.
                message.id = oMessage.getInt("ID");
                message.type = oMessage.getString("type");
                message.time = oMessage.getLong("time");
                message.expires = oMessage.getLong("expires");
                message.title = oMessage.getString("title");
                // Optional text defaults to the empty string, and absent alert or vibrate flags
                // count as 0, that is off.
                message.summary = oMessage.optString("summary");
                message.details = oMessage.optString("details");
                if (oMessage.optInt("alert") != 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                message.isAlert = enabled;
                if (oMessage.optInt("vibrate") != 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                message.vibrate = enabled;
                // Event start and end are read only for type "cal"; other types keep 0, which
                // showNotification treats as no event time.
                message.startMillis = message.type.equals("cal") ? oMessage.optLong("eventstart") : 0;
                message.endTime = message.type.equals("cal") ? oMessage.optLong("eventend") : 0;
                message.channel = oMessage.optString("channel", "channel_id_default");
                message.shareImageUrl = oMessage.optString("shareImageUrl");
                // When no share text is given, the share lines fall back to the title and the
                // summary.
                message.shareLine1 = oMessage.optString("shareText1", message.title);
                message.shareLine2 = oMessage.optString("shareText2", message.summary);
                message.shareLink = oMessage.optString("shareLink");
                // Payload times are in seconds, so a time of 60 becomes 60000 ms; a 0 stays 0.
                message.time *= 1000;
                message.expires *= 1000;
                message.startMillis *= 1000;
                message.endTime *= 1000;
                if (isTestKey) {
                    // Test messages are numbered from 1 and bypass the database entirely.
                    showNotification(context, message, i + 1);
                } else {
                    saveMessage(db, message);
                }
            }
        } catch (JSONException e) {
            // A malformed payload keeps whatever was stored before the error
        }
        // Runs both after a complete loop and after a JSON error, so messages saved before a
        // failure are still considered.
        if (!isTestKey) {
            rescheduleMessages(context);
        }
    }

    /**
     * The work runs synchronously on the calling thread, and the returned Thread is always null.
     */
    public static Thread rescheduleMessages(Context context) {
        String TAG = PeriodicTasksManager.logTag;
        AdClientSettings settings = AdClientSettings.getInstance();
        if (settings.databaseHelper == null) {
            settings.databaseHelper = settings.new DatabaseHelper(settings.context.getApplicationContext());
        }
        SQLiteDatabase db = settings.databaseHelper.getReadableDatabase();
        // One timestamp serves both queries, so a message cannot slip between the due set and the
        // future set.
        String nowString = "'" + System.currentTimeMillis() + "'";
        // Due means started (time at or before now), not expired and not shown, oldest first.
        Cursor cursor = db.query("table_messages", null, "message_time <= " + nowString + " AND  message_expires > " + nowString + " AND " + notShownCondition("message_shown"), null, null, null, "message_time ASC");
        int unShownCount = cursor.getCount();
        // Messages are copied out before the cursor and database close, because notifying happens
        // afterwards.
        ArrayList<MessageDetails> unshownMessages = new ArrayList(unShownCount);
        if (unShownCount > 0 && cursor.moveToFirst()) {
            do {
                unshownMessages.add(readMessage(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Finds only the earliest future, unexpired, unshown message (limit 1) as the candidate
        // for the next alarm.
        cursor = db.query("table_messages", null, "message_time > " + nowString + " AND  message_expires > " + nowString + " AND " + notShownCondition("message_shown"), null, null, null, "message_time ASC", "1");
        if (cursor.moveToFirst()) {
            int columnTime = cursor.getColumnIndex("message_time");
            long scheduledTime = cursor.getLong(columnTime);
            // Only the next message due within 13 hours gets an alarm
            if (scheduledTime < System.currentTimeMillis() + 46800000) {
                ScheduledTaskService.scheduleAlarm(context, scheduledTime, 1, 0);
            }
        }
        cursor.close();
        db.close();
        if (unShownCount > 0) {
            for (int i = 0; i < unShownCount; i++) {
                // Nothing here sets message_shown, so a due message is notified again on each run
                // until markMessage records it. Counts here start at 0, not at 1 as in the test
                // path.
                showNotification(context, unshownMessages.get(i), i);
            }
        }
        return null;
    }

    /**
     * The id is matched against _id, which saveMessage fills from the message's id.
     */
    public static MessageDetails getMessage(long messageId) {
        AdClientSettings settings = AdClientSettings.getInstance();
        if (settings.databaseHelper == null) {
            settings.databaseHelper = settings.new DatabaseHelper(settings.context.getApplicationContext());
        }
        // Returns the first matching row as a MessageDetails, or null when no row has this id.
        Cursor cursor = settings.databaseHelper.getReadableDatabase().query("table_messages", null, "_id=" + Long.toString(messageId), null, null, null, null);
        MessageDetails details = null;
        if (cursor != null && cursor.moveToFirst()) {
            details = readMessage(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return details;
    }

    /** Sets message_shown, and message_deleted when deleted, to now, so the message is not notified again. */
    public static void markMessage(long messageId, boolean deleted) {
        AdClientSettings settings = AdClientSettings.getInstance();
        if (settings.databaseHelper == null) {
            settings.databaseHelper = settings.new DatabaseHelper(settings.context.getApplicationContext());
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("message_shown", now);
        if (deleted) values.put("message_deleted", now);
        // An id with no row updates nothing; readMessage does not read message_deleted back.
        settings.databaseHelper.getWritableDatabase().update("table_messages", values, "_id=?", new String[]{Long.toString(messageId)});
    }

    /**
     * Inverse of saveMessage: each column goes back to the field it was written from, and
     * message_shown lands in shownTime.
     */
    private static MessageDetails readMessage(Cursor cursor) {
        MessageDetails message = new MessageDetails();
        // The cursor must include every column read here; both callers in this file query with a
        // null projection.
        message.id = cursor.getInt(cursor.getColumnIndex("_id"));
        message.type = cursor.getString(cursor.getColumnIndex("message_type"));
        message.time = cursor.getLong(cursor.getColumnIndex("message_time"));
        message.expires = cursor.getLong(cursor.getColumnIndex("message_expires"));
        message.title = cursor.getString(cursor.getColumnIndex("message_title"));
        message.summary = cursor.getString(cursor.getColumnIndex("message_summary"));
        message.details = cursor.getString(cursor.getColumnIndex("message_details"));
        boolean enabled = cursor.getInt(cursor.getColumnIndex("message_alert")) != 0;
        message.isAlert = enabled;
        enabled = cursor.getInt(cursor.getColumnIndex("message_vibrate")) != 0;
        message.vibrate = enabled;
        message.startMillis = cursor.getLong(cursor.getColumnIndex("message_start"));
        message.endTime = cursor.getLong(cursor.getColumnIndex("message_end"));
        message.opened = cursor.getInt(cursor.getColumnIndex("message_opened"));
        message.channel = cursor.getString(cursor.getColumnIndex("message_reserved_string_1"));
        message.shareImageUrl = cursor.getString(cursor.getColumnIndex("message_share_image_url"));
        message.shareLink = cursor.getString(cursor.getColumnIndex("message_share_link"));
        message.shareLine1 = cursor.getString(cursor.getColumnIndex("message_share_line_1"));
        message.shareLine2 = cursor.getString(cursor.getColumnIndex("message_share_line_2"));
        message.shownTime = cursor.getLong(cursor.getColumnIndex("message_shown"));
        return message;
    }

    public static void showNotification(Context context, MessageDetails details, int count) {
        // Non-alert messages are neither notified nor reported.
        if (!details.isAlert) {
            return;
        }
        Notification notification;
        // On API 26 and above a missing channel is created in the background; ensureChannel below
        // then decides whether notifying may go ahead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService("notification");
            if (mNotificationManager != null && mNotificationManager.getNotificationChannel(details.channel) == null) {
                AdClientFirebaseMessagingService.createChannelInBackground(context, details.channel);
            }
        }
        // When ensureChannel fails, the attempt is saved in BLOCKED_NOTIFICATION as
        // "now|id|title|summary", reported as "blocked", and no notification is posted.
        if (!AdClientFirebaseMessagingService.ensureChannel(context, details.channel)) {
            AdClientSettings settings = AdClientSettings.getInstance();
            settings.getSettings(true).setValue("BLOCKED_NOTIFICATION", System.currentTimeMillis() + "|" + details.id + "|" + details.title + "|" + details.summary, AdClientSettings.getPreferences(settings.context));
            sendMessageEvent(String.valueOf(details.id), "blocked");
            return;
        }
        // Reported before the notification is built, so "received" is sent even if a later step
        // throws.
        sendMessageEvent(String.valueOf(details.id), "received");
        Intent dismissedIntent = new Intent(context, MessageDetailsActivity.class);
        dismissedIntent.putExtra("deleted", true);
        dismissedIntent.putExtra("notificationId", details.id);
        // A unique action per call (time and message) keeps this intent distinct from earlier ones
        // and from other messages notified in the same millisecond, so no other pending intent is matched.
        dismissedIntent.setAction(Long.toString(System.currentTimeMillis()) + "/" + details.id);
        dismissedIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        dismissedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dismissedIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The delete intent (request code 2) may be updated in place, while the open intent
        // (request code 1) is one-shot; both are immutable.
        PendingIntent pendingDismissedIntent = PendingIntent.getActivity(context, 2, dismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent resultIntent = new Intent("com.nortetec.adclient.OPEN_NOTIFICATION");
        resultIntent.setPackage(context.getApplicationContext().getPackageName());
        resultIntent.putExtra("ID", (long) details.id);
        // The timestamp and message id in the data URI likewise keep each open intent distinct.
        resultIntent.setData(Uri.parse("adclient://notification?time=" + Long.toString(System.currentTimeMillis()) + "&id=" + details.id));
        // The open intent targets this app's package only, so only a matching activity in this app
        // can receive the OPEN_NOTIFICATION action.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder nBuilder = new Notification.Builder(context, details.channel);
            nBuilder.setContentTitle(details.title).setContentText(details.summary).setTicker(details.summary);
            // A configured icon id of 0 falls back to the built-in icon.
            int iconId = ((Integer) AdClientSettings.getInstance().getSettings(true).getValue("NOTIFICATION_ICON")).intValue();
            if (iconId == 0) {
                iconId = R.drawable.ic_stat_adclient;
            }
            // This path stamps the current time and sets neither the event start time nor
            // vibration; its group name also differs from the older path.
            nBuilder.setSmallIcon(iconId).setWhen(System.currentTimeMillis()).setContentIntent(resultPendingIntent).setDeleteIntent(pendingDismissedIntent).setNumber(count).setAutoCancel(true).setGroup("smartlist GCM");
            notification = nBuilder.build();
        } else {
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context.getApplicationContext());
            int iconId = ((Integer) AdClientSettings.getInstance().getSettings(true).getValue("NOTIFICATION_ICON")).intValue();
            if (iconId == 0) {
                iconId = R.drawable.ic_stat_adclient;
            }
            nBuilder.setContentTitle(details.title).setContentText(details.summary).setSmallIcon(iconId).setTicker(details.summary).setPriority(5).setNumber(count).setAutoCancel(true).setGroup("adClient").setContentIntent(resultPendingIntent).setDeleteIntent(pendingDismissedIntent);
            // Calendar messages display their event start as the notification time instead of the
            // posting time.
            if (details.startMillis > 0) {
                nBuilder.setWhen(details.startMillis);
            }
            if (details.vibrate) {
                // Vibration is requested only when the permission is granted; otherwise the
                // notification is posted without it.
                if (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
                    nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
            }
            notification = nBuilder.build();
        }
        NotificationManager mNotificationManager2 = (NotificationManager) context.getSystemService("notification");
        // Sets the count on the built notification as well as through setNumber on the builder.
        notification.number = count;
        // The notification id is the message's id, so a later message with the same value
        // replaces this one.
        mNotificationManager2.notify(details.id, notification);
    }

    public static String notShownCondition(String expression) {
        // NULL and 0 both count as not shown; for "message_shown" this yields "(message_shown IS
        // NULL OR message_shown=0)".
        return "(" + expression + " IS NULL OR " + expression + "=0)";
    }

    public static void sendMessageEvent(String messageId, String status) {
        AdClientSettings settings = AdClientSettings.getInstance();
        // An invalid id or missing settings is logged as an exception; only missing settings stops
        // the report, so an empty id is still sent.
        if (settings == null || messageId == null || messageId.isEmpty() || messageId.equals(0)) {
            String msg = "";
            if (settings == null) {
                msg = "AdClient is null!";
            }
            if (messageId == null || messageId.isEmpty() || messageId.equals(Integer.valueOf(0)) || messageId.startsWith("collapse_key")) {
                msg = msg + "\nmessageId=" + messageId;
            }
            Crashlytics.logException(new IllegalArgumentException(msg));
            if (settings == null) {
                return;
            }
        }
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("deviceUuid", settings.getDeviceUuid());
        builder.appendQueryParameter("advertiserId", settings.getDeviceUuid());
        builder.appendQueryParameter("messageID", messageId);
        // The action date goes out in whole seconds; for example, 1500 ms becomes 1.
        builder.appendQueryParameter("actionDate", Long.toString(System.currentTimeMillis() / 1000));
        // The BlackBerry flag is checked before the Kindle flag, so a device with both reports
        // "android-bb".
        builder.appendQueryParameter("os", settings.isBlackBerry ? "android-bb" : settings.isKindle ? "android-kindle" : "android");
        builder.appendQueryParameter("osVersion", Integer.toString(Build.VERSION.SDK_INT));
        builder.appendQueryParameter("appName", settings.appName);
        builder.appendQueryParameter("appVersion", Integer.toString(settings.appVersion));
        builder.appendQueryParameter("adclientVersion", Integer.toString(AdClientSettings.getAdClientVersion()));
        builder.appendQueryParameter("languageCode", Locale.getDefault().getLanguage());
        builder.appendQueryParameter("action", status);
        builder.appendQueryParameter("bannerVersion", Integer.toString(3000));
        builder.appendQueryParameter("adType", "PUSH_NOTIFICATION");
        // Sends the encoded query string with report type 2; delivery itself is left to
        // settings.report.
        settings.report(2, builder.build().getEncodedQuery());
    }
}
