package app.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the Hebrew-date bar as the notification of a foreground service, for the "show as service"
 * setting. HebDateBarNotifier starts it on each refresh, which rebuilds the notification, and
 * stops it when the bar is switched off.
 */
public final class BarService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification n = new HebDateBarNotifier(this).buildNotification();
		if (n != null) {
			startForeground(2, n);
		} else {
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
