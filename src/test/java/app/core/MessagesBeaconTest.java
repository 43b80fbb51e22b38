package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.nortetec.adclient.AdClientFirebaseMessagingService;
import com.nortetec.adclient.MessageDetailsActivity;
import com.nortetec.adclient.OpenUDID.OpenUDID_service;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pushed messages, the shul alert and OpenUDID. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesBeaconTest {
    private AdServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0, new File("stubs/adserver/data"));
        context = RuntimeEnvironment.getApplication();
        AdClientSettings.getPreferences(context).edit().putString("SERVER_URL", server.getUrl()).commit();
        AdClientSettings.create(context, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void deliver(String messages) {
        Map<String, String> data = new HashMap<>();
        data.put("ACTION", "new");
        data.put("MESSAGES", messages);
        Intent intent = FirebaseMessagingService.newMessageIntent(context, AdClientFirebaseMessagingService.class, data);
        Robolectric.buildService(AdClientFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static String message(int id, long time, long expires, String title) {
        return "{\"ID\":" + id + ",\"type\":\"msg\",\"time\":" + time + ",\"expires\":" + expires
                + ",\"title\":\"" + title + "\",\"summary\":\"S\",\"details\":\"Details " + id + "\",\"alert\":1}";
    }

    @Test
    public void dueMessageNotifiesListsAndOpens() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        deliver("[" + message(7, now - 60, now + 3600, "Hello") + "," + message(8, now - 7200, now - 3600, "Old")
                + ",{\"ID\":9,\"type\":\"msg\",\"time\":" + now + "}]");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        assertEquals(1, list.getListAdapter().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, open).setup().get();
        assertEquals("Details 7", ((TextView) details.findViewById(com.nortetec.hebdate.R.id.message_details)).getText().toString());
    }

    @Test
    public void futureMessageArmsAlarm() {
        long now = System.currentTimeMillis() / 1000;
        deliver("[" + message(5, now + 3600, now + 7200, "Later") + "]");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals((now + 3600) * 1000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void openUdidAnswersSameIdTwice() {
        IBinder binder = Robolectric.buildService(OpenUDID_service.class).create().get().onBind(new Intent());
        String first = ask(binder, 1);
        String second = ask(binder, 2);
        assertEquals(AdClientSettings.getInstance().getDeviceUuid(), first);
        assertEquals(first, second);
    }

    private static String ask(IBinder binder, int requestId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(requestId);
            binder.transact(1, data, reply, 0);
            reply.setDataPosition(0);
            assertEquals(requestId, reply.readInt());
            return reply.readString();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void unlistedBeaconDoesNothing() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        service.onHandleWork(new Intent(context, BeaconService.class));
        waitFor(() -> server.posts.toString().contains("/beacons/info.json"));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        BeaconManager.getInstanceForApplication(context).reportBeacons(
                Collections.singletonList(new Beacon("11111111-2222-3333-4444-555555555555", "1", "2", 0.5, -60)));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(11));
        assertTrue(!server.posts.toString().contains("/beacons/notify"));
    }

    @Test
    public void listedBeaconAlertsAndMutes() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        service.onHandleWork(new Intent(context, BeaconService.class));
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        waitFor(() -> {
            manager.reportBeacons(Collections.singletonList(new Beacon("cbca52f9-8068-4678-bc8a-3ee43a6454f1", "1", "2", 0.5, -60)));
            return shadowOf(nm).getNotification(11) != null;
        });
        assertTrue(server.posts.toString(), server.posts.toString().contains("/beacons/notify"));
        service.onHandleWork(new Intent(context, BeaconService.class).setAction("custom_sound_off"));
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
    }
}
