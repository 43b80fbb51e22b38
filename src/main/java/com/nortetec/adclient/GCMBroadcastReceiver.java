/*
 * Receives push-message broadcasts and shows their alerts as notifications. Registration
 * broadcasts, and messages from the configured sender, are handed to GCMIntentService through the
 * wakeful-service mechanism of WakefulReceiver. Registration broadcasts, and messages from any
 * other sender, may also be re-broadcast under a rewritten action to a receiver class named in the
 * AdClient settings. The static showNotification builds and posts the alert, with optional action
 * buttons, and sets a timer that cancels it after the message's timeout.
 */
package com.nortetec.adclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import common.AdClient;
import common.AdClientService;
import common.CancelNotificationTask;
import common.MessageButton;
import common.MessageContent;
import common.WakefulReceiver;

/**
 * Broadcast Receiver for Google Cloud Messaging
 */
public class GCMBroadcastReceiver extends WakefulReceiver {

    /** Called when a GCM broadcast is received */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with any other action is ignored.
        String action = intent.getAction();
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            // Set explicit component
            ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());

            // Start the service
            try { startWakefulService(context, (intent.setComponent(comp))); } catch (Exception e) { }

            // Launch the broadcast receiver, if applicable
            launchBroadcastReceiver(context, intent);

            // Reports success to the sender of an ordered broadcast. Only the registration branch
            // sets a result code.
            setResultCode(Activity.RESULT_OK);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Only a "from" extra equal to this exact string is routed to the service. A missing
            // or different sender falls through to the optional forwarding receiver.
            if ((intent.getStringExtra("from") != null) && (intent.getStringExtra("from").equals("YOUR_GCM_SENDER_ID"))) {
                // Set explicit component
                ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());

                // Start the service
                try { startWakefulService(context, (intent.setComponent(comp))); } catch (Exception e) { return; }
            } else {
                // Launch the broadcast receiver, if applicable
                launchBroadcastReceiver(context, intent);
            }
        }
    }

    /** Launches the broadcast receiver, if one is assigned */
    private static void launchBroadcastReceiver(Context context, Intent intent) {
        // Forwarding happens only when the settings map holds a BROADCAST_RECEIVER entry, read as
        // a class name.
        AdClient settings = AdClient.getInstance();
        if (settings.getSettings(true).get("BROADCAST_RECEIVER") != null) {

            try {
                String action = intent.getAction();
                // Rewrites the action prefix, e.g. com.google.android.c2dm.intent.RECEIVE becomes
                // com.nortetec.adclient.intent.RECEIVE.
                String action2 = action.replace("com.google.android.c2dm.intent", "com.nortetec.adclient.intent");
                // Sends only when the action was rewritten. The intent is mutated in place, so the
                // caller's intent object now carries the new action and target class.
                if (action != action2) {
                    intent.setAction(action2);
                    intent.setClass(context, Class.forName((String)settings.getSettings(true).get("BROADCAST_RECEIVER")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                // A class name that fails to load, or a failing send, ends forwarding silently.
                return;
            }

        }
    }


    /**
     * Posts notification id 11, built from message_content, and opens BeaconAlertDialog when
     * tapped. Before Jelly Bean it falls back to the legacy constructor, which has no action
     * buttons, text style or sound. From Jelly Bean on, sound-off buttons are hidden when sound is
     * already silenced. Flag words then add default sound, vibration or lights, and a one-shot
     * timer cancels the alert after timeout seconds.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showNotification(AdClientService _this, String type, MessageContent message_content, ArrayList categories) {
        String title = message_content.title;
        String message = message_content.message;
        String payload = message_content.payload;
        // The flags list is parsed lazily from flagsText and stored back on message_content, so
        // later calls reuse it. For example, "beep|led" becomes ["beep", "led"].
        if (message_content.flags == null) {
            message_content.flags = new ArrayList<>();
            String[] flagsStrings = message_content.flagsText.split("\\|");
            for (int i = 0; i < flagsStrings.length; i++) {
                message_content.flags.add(flagsStrings[i]);
            }
        }
        ArrayList<String> flags = message_content.flags;
        long timeout = message_content.timeout;
        ArrayList<MessageButton> buttons = message_content.buttons;

        NotificationManager notificationManager = (NotificationManager)_this.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means each new alert replaces the one already showing.
        int notificationId = 11;

        Intent intent = new Intent(_this, BeaconAlertDialog.class);
        intent.putExtra("type", type);
        intent.putExtra("payload", payload);
        intent.putExtra("TITLE", message_content.title);
        intent.putExtra("CATEGORIES", categories);
        intent.putExtra("BUTTONS", message_content.buttons);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // With FLAG_ONE_SHOT the tap intent can be sent only once.
        PendingIntent dismissIntent = PendingIntent.getActivity(_this, 1, intent, PendingIntent.FLAG_ONE_SHOT);

        // Build the notification
        AdClient settings = AdClient.getInstance();
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	// A NOTIFICATION_ICON setting of 0 falls back to the fixed icon value.
        	notification = new Notification(((Integer)settings.getSettings(true).get("NOTIFICATION_ICON")) == 0 ? 2130838114 : ((Integer)settings.getSettings(true).get("NOTIFICATION_ICON")),
        			title, System.currentTimeMillis());
        } else {
	        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Any ringer mode other than normal, that is silent or vibrate, counts as silenced.
            boolean silenceSounds = ((AudioManager)_this.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
            // A message in the "shul" category is also silenced when SHUL_ALERT_ENABLED is false.
            if (!silenceSounds && categories.contains("shul") && !((Boolean)settings.getSettings(true).get("SHUL_ALERT_ENABLED"))) {
                silenceSounds = true;
            }

            Notification.Builder notificationBuilder = new Notification.Builder(_this);

            if (buttons != null) {
                for (MessageButton button : buttons) {
                    // A "custom_sound_off" button would have no effect while sound is already off,
                    // so it is skipped.
                    if (silenceSounds && button.action.equalsIgnoreCase("custom_sound_off")) continue;

                    Intent buttonIntent = new Intent(_this, AdClientService.class);

                    buttonIntent.setAction(button.action);

                    // Every button uses request code 0, but each intent has a different action, so
                    // each button gets its own PendingIntent.
                    PendingIntent piButton = PendingIntent.getService(_this, 0, buttonIntent, 0);

                    notificationBuilder.addAction(0, button.label, piButton);
                }
            }

            notificationBuilder
	                .setContentTitle(title)
	                .setTicker(title)
	                .setContentText(message)
	                .setSmallIcon(((Integer)settings.getSettings(true).get("NOTIFICATION_ICON")) == 0 ? 2130838114 : ((Integer)settings.getSettings(true).get("NOTIFICATION_ICON")))
	                .setWhen(System.currentTimeMillis())
	                .setSound(alarmSound)
	                .setContentIntent(dismissIntent)
	                .setAutoCancel(true)
	                .setStyle(new Notification.BigTextStyle().bigText(message));

            notification = notificationBuilder.build();
        }

        // Set notification flags
        if (flags != null) {
	        // The bits are OR'd into the built notification's defaults, on top of whatever the
	        // builder set.
	        if (flags.contains("beep")) notification.defaults |= Notification.DEFAULT_SOUND;
	        if (flags.contains("vibrate")) notification.defaults |= Notification.DEFAULT_VIBRATE;
	        if (flags.contains("led")) notification.defaults |= Notification.DEFAULT_LIGHTS;
        }

        notificationManager.notify(notificationId, notification);

        // Set the alert to auto-cancel after a timeout
        final Timer notificationTimer = new Timer();
        final CancelNotificationTask cancelTask = new CancelNotificationTask(notificationManager);
        // The delay is in milliseconds, so a timeout of 30 schedules the cancel after 30000 ms. A
        // negative timeout makes Timer.schedule throw IllegalArgumentException.
        notificationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The finally block cancels the Timer even if the task throws, so its background
                // thread always ends.
                try { cancelTask.run(); } finally { notificationTimer.cancel(); }
            }
        }, (timeout * 1000));
    }

}
