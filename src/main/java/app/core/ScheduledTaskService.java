package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the client's timed tasks when their alarm goes off: request code 1 posts the messages that
 * are due, 999 schedules the periodic jobs.
 */
public final class ScheduledTaskService extends Service {

    /** Arms an alarm that starts this service at the given time (ms) for the given task. */
    public static void scheduleAlarm(Context context, long time, int requestCode, int typeCode) {
        Intent intent = new Intent(context, ScheduledTaskService.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("typeCode", typeCode);
        PendingIntent operation = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final int requestCode = intent == null ? 0 : intent.getIntExtra("requestCode", 0);
        final int typeCode = intent == null ? 0 : intent.getIntExtra("typeCode", 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (requestCode == 1) {
                    MessageManager.rescheduleMessages(ScheduledTaskService.this);
                } else if (requestCode == 999) {
                    new PeriodicTasksManager().schedulePeriodicTasks(ScheduledTaskService.this, typeCode);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
