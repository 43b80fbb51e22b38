/*
 * Registers the stored notification channel with the system notification manager each time it
 * runs.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationChannelCreator implements Runnable {
    private Context context;
    private NotificationChannel channel;

    public NotificationChannelCreator(Context context, NotificationChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    @Override
    public final void run() {
        // "notification" is the name of the NotificationManager system service.
        // createNotificationChannel needs API 26 or higher.
        Object service = this.context.getSystemService("notification");
        NotificationManager manager = (NotificationManager) service;
        manager.createNotificationChannel(this.channel);
    }
}
