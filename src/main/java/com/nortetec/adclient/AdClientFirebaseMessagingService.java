package com.nortetec.adclient;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nortetec.hebdate.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AdClientSettings;
import app.core.AdClientTokenListener;
import app.core.BeaconRecord;
import app.core.BeaconService;
import app.core.ChannelCreateTask;
import app.core.DefaultTokenListener;
import app.core.KeyValueParcel;
import app.core.Logger;
import app.core.MessageManager;
import app.core.NotificationCancelTask;
import app.core.NotificationChannelCreator;
import app.core.RegistrationIdSender;

/**
 * The ad client's push service. A pushed message's data map becomes the JSON object that
 * MessageManager.storeMessages reads: each value that holds a JSON array or object (such as
 * "MESSAGES") is parsed, the rest (such as "ACTION") stay text. It also gets the Firebase tokens,
 * keeps the notification channels and posts the beacon alerts.
 */
public class AdClientFirebaseMessagingService extends FirebaseMessagingService {
    /** The channel of messages that name none. */
    private static final String DEFAULT_CHANNEL = "channel_id_default";
    /** One daemon timer for the beacon alerts' dismiss tasks. */
    private static final Timer DISMISS_TIMER = new Timer(true);
    private static AdClientFirebaseMessagingService instance;

    /** The running service, or an instance that only carries the token calls. */
    public static synchronized AdClientFirebaseMessagingService getInstance() {
        if (instance == null) {
            instance = new AdClientFirebaseMessagingService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AdClientFirebaseMessagingService.class) {
            instance = this;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                String value = entry.getValue();
                Object parsed = value;
                try {
                    if (value != null && value.startsWith("[")) {
                        parsed = new JSONArray(value);
                    } else if (value != null && value.startsWith("{")) {
                        parsed = new JSONObject(value);
                    }
                } catch (JSONException e) {
                    parsed = value;
                }
                json.put(entry.getKey(), parsed);
            }
        } catch (JSONException e) {
            Logger.error("ACFirebaseMsgService", "Bad message data: " + e.getMessage());
            return;
        }
        MessageManager.storeMessages(this, json);
    }

    /** Asks for the app's default token; DefaultTokenListener stores and broadcasts it. */
    public void registerToken(Context context, SetTokensJobService jobService, JobParameters params) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new DefaultTokenListener(this, context, jobService, params));
    }

    /** Asks for the AdClient token; AdClientTokenListener stores it and registers it with the server. */
    public void refreshToken(Context context, SetTokensJobService jobService, JobParameters params) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new AdClientTokenListener(this, context, jobService, params));
    }

    /** Registers the token with the ad server in the background; that finishes the job, if any. */
    public static void runSetTokensTask(AdClientFirebaseMessagingService service, String token,
            SetTokensJobService jobService, JobParameters params) {
        String uuid = AdClientSettings.getInstance().getDeviceUuid();
        new Thread(new RegistrationIdSender(service, uuid, token, jobService, params)).start();
    }

    /** Tells the host app's receiver (the BROADCAST_RECEIVER setting) the new token. */
    public static void broadcastToken(Context context, String token) {
        Intent intent = new Intent("com.nortetec.adclient.intent.REGISTRATION");
        intent.putExtra("registration_id", token);
        sendToHost(context, intent);
    }

    /** Tells the host app's receiver that no token could be had. */
    public static void onTokenRequestFailed(Context context) {
        Intent intent = new Intent("com.nortetec.adclient.intent.REGISTRATION");
        intent.putExtra("error", "SERVICE_NOT_AVAILABLE");
        sendToHost(context, intent);
    }

    private static void sendToHost(Context context, Intent intent) {
        if (context == null) return;
        String receiver = (String) AdClientSettings.getInstance().getSettings(true).getValue("BROADCAST_RECEIVER");
        if (TextUtils.isEmpty(receiver)) return;
        try {
            intent.setClassName(context, receiver);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error("ACFirebaseMsgService", "Could not reach " + receiver + ": " + e.toString());
        }
    }

    /** Makes the channel off the main thread. */
    public static void createChannelInBackground(Context context, String channelId) {
        new ChannelCreateTask(context, channelId).execute();
    }

    /** Makes the channel if needed; true when notifications on it can be seen. */
    public static boolean ensureChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = getOrCreateChannel(context, channelId);
            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** The channel with this id, made (named for its id) when it does not exist yet. */
    @TargetApi(26)
    public static NotificationChannel getOrCreateChannel(Context context, String channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = DEFAULT_CHANNEL.equals(channelId) ? context.getString(R.string.adclient_channel_default) : channelId;
            new NotificationChannelCreator(context, new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT)).run();
            channel = manager.getNotificationChannel(channelId);
        }
        return channel;
    }

    @TargetApi(26)
    public static boolean channelChanged(NotificationChannel before, NotificationChannel after) {
        return before == null ? after != null : !before.equals(after);
    }

    /** Registers the channel with the system again and returns its id. */
    @TargetApi(26)
    public static String syncChannelAndGetId(Context context, NotificationChannel channel) {
        if (channel == null) return null;
        new NotificationChannelCreator(context, channel).run();
        return channel.getId();
    }

    /**
     * Posts a beacon group's alert (notification 11): tapping it opens BeaconAlertDialog, each
     * button starts BeaconService with the button's action, and it goes away after the record's
     * dismiss time. The sound-off button is left out while the ringer is already quiet, or while
     * shul alerts are off for a shul.
     */
    public static void showBeaconNotification(Context context, String type, BeaconRecord record, ArrayList<String> categories) {
        if (record == null) return;
        String title = record.identifier;
        String message = record.instance;
        ArrayList<String> flags = new ArrayList<>(Arrays.asList(TextUtils.isEmpty(record.label) ? new String[0] : record.label.split("\\|")));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 11;

        Intent intent = new Intent(context, BeaconAlertDialog.class);
        intent.putExtra("type", type);
        intent.putExtra("payload", message);
        intent.putExtra("TITLE", title);
        intent.putExtra("CATEGORIES", categories);
        intent.putExtra("BUTTONS", record.actions);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent dismissIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AdClientSettings settings = AdClientSettings.getInstance();
        boolean silenceSounds = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        if (!silenceSounds && categories != null && categories.contains("shul") && !((Boolean) settings.getSettings(true).getValue("SHUL_ALERT_ENABLED"))) {
            silenceSounds = true;
        }
        ensureChannel(context, DEFAULT_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL);
        if (record.actions != null) {
            for (KeyValueParcel button : record.actions) {
                if (silenceSounds && "custom_sound_off".equalsIgnoreCase(button.value)) continue;
                Intent buttonIntent = new Intent(context, BeaconService.class);
                buttonIntent.setAction(button.value);
                PendingIntent piButton = PendingIntent.getService(context, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(0, button.key, piButton);
            }
        }
        int icon = (Integer) settings.getSettings(true).getValue("NOTIFICATION_ICON");
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(icon == 0 ? R.drawable.ic_stat_adclient : icon)
                .setWhen(System.currentTimeMillis())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(dismissIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        Notification notification = builder.build();
        if (flags.contains("beep")) notification.defaults |= Notification.DEFAULT_SOUND;
        if (flags.contains("vibrate")) notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (flags.contains("led")) notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(notificationId, notification);

        if (record.timestamp > 0) {
            DISMISS_TIMER.schedule(new NotificationCancelTask(notificationManager), record.timestamp * 1000);
        }
    }
}
