/*
 * Timer task that, each time it runs, cancels the notification posted with id 11 through the
 * manager it was given.
 */
package app.core;

import android.app.NotificationManager;

import java.util.TimerTask;

public final class NotificationCancelTask extends TimerTask {
    private NotificationManager notificationManager;

    public NotificationCancelTask(NotificationManager manager) {
        notificationManager = manager;
    }

    @Override
    public final void run() {
        notificationManager.cancel(11);
    }
}
