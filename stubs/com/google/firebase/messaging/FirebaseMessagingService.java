/*
 * Stand-in for the service base of Firebase Cloud Messaging (com.google.firebase:firebase-messaging),
 * whose messages come from Google's servers through Play services. Here the platform's part is an
 * Intent with the action com.google.firebase.MESSAGING_EVENT whose string extras are the message's
 * data map (newMessageIntent makes one): started on the app's service, by startService or by
 * Robolectric's buildService(...).startCommand, it is handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** The intent that delivers a message with this data to the given service. */
    public static Intent newMessageIntent(Context context, Class<? extends FirebaseMessagingService> service,
            Map<String, String> data) {
        Intent intent = new Intent(MESSAGING_EVENT);
        intent.setClass(context, service);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
