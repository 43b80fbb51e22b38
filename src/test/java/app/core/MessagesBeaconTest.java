/*
 * Runs the ad client inside the started app against an AdServer that serves files from
 * stubs/adserver/data; the client's SERVER_URL points at it before each test, and the server stops
 * after. Messages are pushed through the messaging service as the platform delivers them, and
 * their notifications, inbox rows, alarms and details screens are checked through Robolectric
 * shadows. reportBeacon runs the client's set-up again, starts the beacon service it asks for,
 * waits for the beacon list and reports one beacon. The server's recorded posts then show whether
 * an alert was sent. Much of this work runs on other threads, hence the waitFor polling.
 */
package app.core;

import static app.core.AdClientTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.nortetec.adclient.AdClientFirebaseMessagingService;
import com.nortetec.adclient.MessageDetailsActivity;
import com.nortetec.adclient.OpenUDID.OpenUDID_service;
import com.nortetec.adclient.ShowPendingNotificationsJobService;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

/** Pushed messages, the shul alert and OpenUDID, in the app as it starts, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MessagesBeaconTest {
    /**
     * A beacon UUID that the tests expect to be listed: reporting it raises an alert, while
     * another UUID does not.
     */
    private static final String LISTED = "cbca52f9-8068-4678-bc8a-3ee43a6454f1";
    /**
     * Replaced in listedGroupWithoutCategoriesAlerts, so tearDown stops whichever server is
     * current.
     */
    private AdServer server;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0, new File("stubs/adserver/data"));
        app = TestDevice.start();
        // commit() writes the URL at once rather than in the background.
        AdClientSettings.getPreferences(app).edit().putString("SERVER_URL", server.getUrl()).commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The client's set-up (it posts due messages, then schedules its jobs last) has run.
        waitFor(() -> ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3) != null);
    }

    @After
    public void tearDown() {
        // Stopped after every test, so each test gets a new server from setUp.
        server.stop();
    }

    /** Pushes a "new" message list to the app's messaging service, as the platform delivers it. */
    private void deliver(String messages) {
        Map<String, String> data = new HashMap<>();
        data.put("ACTION", "new");
        // MESSAGES carries the JSON array as a string, and the caller passes its objects joined by
        // commas.
        data.put("MESSAGES", "[" + messages + "]");
        Intent intent = FirebaseMessagingService.newMessageIntent(app, AdClientFirebaseMessagingService.class, data);
        // startCommand delivers the intent the way a push would arrive.
        Robolectric.buildService(AdClientFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static String message(int id, long time, long expires, String title) {
        // time and expires are in seconds, as callers pass currentTimeMillis() / 1000, and the
        // details text ends in the ID so screens can be told apart.
        return "{\"ID\":" + id + ",\"type\":\"msg\",\"time\":" + time + ",\"expires\":" + expires
                + ",\"title\":\"" + title + "\",\"summary\":\"S\",\"details\":\"Details " + id + "\",\"alert\":1}";
    }

    private static String detailsText(Intent open) {
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, open).setup().get();
        return ((TextView) details.findViewById(R.id.message_details)).getText().toString();
    }

    @Test
    public void dueMessageNotifiesListsAndOpens() throws Exception {
        // Seconds, the unit of the message fields.
        long now = System.currentTimeMillis() / 1000;
        // Due, expired, and one missing its required "expires" (dropped; the list stops there).
        deliver(message(7, now - 60, now + 3600, "Hello") + "," + message(8, now - 7200, now - 3600, "Old")
                + ",{\"ID\":9,\"type\":\"msg\",\"time\":" + now + ",\"title\":\"No end\",\"alert\":1}");
        // The notification id is the message's ID.
        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        // Only one notification is posted, message 7's.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Tapping the notification opens the details screen (through the manifest's OPEN_NOTIFICATION filter).
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // The details screen shows message 7's details text.
        assertEquals("Details 7", detailsText(open));

        MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // The inbox lists only message 7.
        assertEquals(1, inbox.getListAdapter().getCount());
        shadowOf(inbox.getListView()).performItemClick(0);
        assertEquals("Details 7", detailsText(shadowOf(inbox).getNextStartedActivity()));
    }

    @Test
    public void openedAndSwipedMessagesAreNotNotifiedAgain() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        deliver(message(7, now - 60, now + 3600, "Opened") + "," + message(8, now - 60, now + 3600, "Swiped")
                + "," + message(9, now - 60, now + 3600, "Unread"));
        // Message 7 is opened from its notification, and its details screen is run.
        shadowOf(notifications).getNotification(7).contentIntent.send();
        assertEquals("Details 7", detailsText(shadowOf(app).getNextStartedActivity()));
        // Message 8's delete intent acts as the swipe, and the activity it starts is run as well.
        shadowOf(notifications).getNotification(8).deleteIntent.send();
        Robolectric.buildActivity(MessageDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Clearing all notifications leaves the job's reposting as the only source of what is
        // checked below.
        notifications.cancelAll();

        // The messages job (job 1) posts only the message never opened.
        Robolectric.buildService(ShowPendingNotificationsJobService.class).create().get().onStartJob(null);
        waitFor(() -> shadowOf(notifications).getNotification(9) != null);
        // Only message 9 is posted again; the inbox below still holds 7 and 9.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The swiped-away message has left the inbox.
        assertEquals(2, Robolectric.buildActivity(MessageListActivity.class).setup().get().getListAdapter().getCount());
    }

    @Test
    public void futureMessageWaitsForItsAlarm() throws Exception {
        // Three seconds ahead of the wall clock that the app reads (an hour ahead takes the same path).
        long now = System.currentTimeMillis() / 1000;
        // Due three seconds from now, and expiring in two hours.
        deliver(message(5, now + 3, now + 7200, "Later"));
        // The message is not due yet, so nothing is posted; an alarm is set instead.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm fires at the message time in milliseconds: (now + 3) * 1000.
        assertEquals((now + 3) * 1000, alarm.getTriggerAtMs());

        // At its time the alarm starts ScheduledTaskService, which posts the message.
        waitFor(() -> System.currentTimeMillis() >= alarm.getTriggerAtMs());
        // Fired only after the wall clock passes the trigger, so the message is due when the
        // service checks it.
        shadowOf(alarms).fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        // The shadow only records started services, so ScheduledTaskService is built from the
        // alarm's intent and started by hand.
        Robolectric.buildService(ScheduledTaskService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications).getNotification(5) != null);
    }

    @Test
    public void openUdidAnswersSameIdTwice() {
        // onBind is called directly on a created service, with no client connection.
        IBinder binder = Robolectric.buildService(OpenUDID_service.class).create().get().onBind(new Intent());
        String first = ask(binder, 1);
        // The first answer is the device UUID held by the client settings.
        assertEquals(AdClientSettings.getInstance().getDeviceUuid(), first);
        // A second request returns the same id.
        assertEquals(first, ask(binder, 2));
    }

    private static String ask(IBinder binder, int requestId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The request id written first is echoed first in the reply, followed by the id
            // string.
            data.writeInt(requestId);
            // Transaction code 1, called synchronously with flags 0.
            binder.transact(1, data, reply, 0);
            // The reply is rewound before reading, since writing left its position at the end.
            reply.setDataPosition(0);
            assertEquals(requestId, reply.readInt());
            return reply.readString();
        } catch (android.os.RemoteException e) {
            // A RemoteException fails the test as an assertion error.
            throw new AssertionError(e);
        } finally {
            // Both parcels return to the pool on every path.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Starts the beacon service as the app's start does (shul alerts are on by default) on a device
     * with Bluetooth LE or without it, and reports the beacon to it once its beacon list has loaded.
     */
    private ServiceController<BeaconService> reportBeacon(boolean bluetoothLe, String uuid) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The LE feature flag decides which path the service takes; Bluetooth itself is enabled in
        // both cases.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Changed settings run the client's set-up again (as the settings screen does on leaving); it starts the service.
        Bundle changed = new Bundle();
        changed.putInt("NOTIFY_APP_DATA_CHANGE", 1);
        // NOTIFY_APP_DATA_CHANGE set to 1 runs the client's set-up again.
        AdClientSettings.getInstance().handle(changed);
        Intent[] start = new Intent[1];
        // getNextStartedService consumes entries, so other services started earlier are skipped
        // until BeaconService's intent comes up.
        waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(BeaconService.class.getName()));
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class, start[0]).create().startCommand(0, 1);
        // The beacon list loads in a task that starts the monitoring when it ends, on the main thread.
        waitFor(() -> !bluetoothLe || server.posts.toString().contains("/beacons/info.json")
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Idling runs the main-thread step that starts monitoring once the load task ends.
        TestDevice.idle();
        // The beacon is reported through the library's manager singleton for this application.
        BeaconManager.getInstanceForApplication(app).reportBeacons(
                Collections.singletonList(new Beacon(uuid, "1", "2", 0.5, -60)));
        TestDevice.idle();
        return service;
    }

    @Test
    public void listedBeaconAlertsAndMutes() throws Exception {
        ServiceController<BeaconService> service = reportBeacon(true, LISTED);
        // The listed beacon raises alert notification 11, and the server receives a notify post.
        waitFor(() -> shadowOf(notifications).getNotification(11) != null);
        assertTrue(server.posts.toString(), server.posts.toString().contains("/beacons/notify"));
        // "Turn Off Sound" starts the service with the custom_sound_off action.
        Notification alert = shadowOf(notifications).getNotification(11);
        // The alert's first action is a service intent.
        assertTrue(shadowOf(alert.actions[0].actionIntent).isServiceIntent());
        Intent soundOff = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
        assertEquals("custom_sound_off", soundOff.getAction());
        // The action's intent goes to the same running service as a second start command.
        service.withIntent(soundOff).startCommand(0, 2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer is silenced off the test thread, so the test waits for it.
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
    }

    @Test
    public void listedGroupWithoutCategoriesAlerts() throws Exception {
        // A temporary data directory replaces the default one; its beacons.json lists the UUID as
        // a group with one message action and no categories.
        File data = Files.createTempDirectory("beacons").toFile();
        Files.write(new File(data, "beacons.json").toPath(), ("{\"VERSION\":1,\"beacon_groups\":[{\"uuid\":\"" + LISTED
                + "\",\"major\":\"-1\",\"minor\":\"-1\",\"actions\":[{\"type\":\"message\",\"proximity\":[1]}],"
                + "\"message\":{\"title\":\"Alert\",\"body\":\"In range\"},\"beacons\":[{\"minor\":\"[0-]\"}]}]}").getBytes());
        // The old server is stopped and a new one serves the new data, and SERVER_URL is repointed
        // because the address changes.
        server.stop();
        server = new AdServer(0, data);
        AdClientSettings.getPreferences(app).edit().putString("SERVER_URL", server.getUrl()).commit();
        reportBeacon(true, LISTED);
        waitFor(() -> shadowOf(notifications).getNotification(11) != null);
    }

    @Test
    public void unlistedBeaconDoesNothing() throws Exception {
        reportBeacon(true, "11111111-2222-3333-4444-555555555555");
        // An unlisted UUID brings no alert and no notify post.
        assertNull(shadowOf(notifications).getNotification(11));
        assertFalse(server.posts.toString().contains("/beacons/notify"));
    }

    @Test
    public void withoutBluetoothLeServiceStopsAndListedBeaconDoesNothing() throws Exception {
        // Without LE the service stops itself, and the wait inside reportBeacon ends at once.
        assertTrue(shadowOf(reportBeacon(false, LISTED).get()).isStoppedBySelf());
        assertTrue(BeaconManager.getInstanceForApplication(app).getBeaconParsers().isEmpty()); // never bound
        assertNull(shadowOf(notifications).getNotification(11));
        assertFalse(server.posts.toString().contains("/beacons/notify"));
    }
}
