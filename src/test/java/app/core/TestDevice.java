package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.nortetec.hebdate.MainActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device does, for tests whose class carries
 * {@code @LazyApplication(LazyLoad.ON)}: the device's package installer is in place before the
 * app's own HebDateApplication is created, so every test runs behind the app's expiry check.
 * (Graphics are NATIVE for all tests, robolectric.properties: the app's start-up draws text to
 * check its fonts.)
 */
public final class TestDevice {
    private TestDevice() {}

    /** Creates the app (HebDateApplication, from the manifest) on a device with a package installer. */
    public static Application start() {
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.android.packageinstaller";
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        shadowOf(system.getPackageManager()).installPackage(installer);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app, then MainActivity through its launcher intent with the given extras, for a
     * user who has accepted the intro and allows the calendar.
     */
    public static MainActivity startMain(Intent extras) {
        Application app = start();
        // The shown view type is a static of MainActivity that a new process reads from the settings.
        MainActivity.resetFragmentType();
        Prefs.setUserAcceptedDisclosure(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) launch.putExtras(extras);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /** Lets the main looper run for two seconds of clock time, and waits for the events being loaded. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Calendar events load on EventLoader's worker thread and come back through the main looper.
        try {
            EventLoader.worker.submit(new Runnable() {
                @Override
                public void run() {}
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
