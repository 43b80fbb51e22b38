package com.nortetec.hebdate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import adserver.AdServer;
import app.core.WelcomeActivity;
import helpdesk.HelpDeskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README): starts the app as Android does, through its launcher intent, on a
 * first run: the intro, then the main screen once the intro is accepted and the calendar permission
 * granted. Saves each screen as a PNG in the build directory and prints the texts on it. The ad
 * server and the help desk stand-ins run on 127.0.0.1 meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A device has a package installer, which the app's expiry check looks for; the app is
        // created after it is there, so the start runs behind the check.
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.android.packageinstaller";
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        shadowOf(system.getPackageManager()).installPackage(installer);
        AdServer ads = new AdServer(8085, new File("stubs/adserver/data"));
        HelpDeskServer helpDesk = HelpDeskServer.start(8089, System.out);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            idle();

            ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
            if (intro != null && intro.intent.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
                WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intro.intent).setup().get();
                idle();
                show(welcome, "start-intro");
                // The user pages through the intro, accepting the terms on its help page.
                for (int i = 0; i < 10 && !welcome.isFinishing(); i++) {
                    CheckBox accept = welcome.findViewById(R.id.help_checkbox);
                    if (accept != null && accept.isShown()) accept.setChecked(true);
                    welcome.findViewById(R.id.intro_next).performClick();
                    idle();
                }
                shadowOf(main).receiveResult(intro.intent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
                idle();
            }
            // The user allows the calendar when the app asks.
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            main.onRequestPermissionsResult(1,
                    new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idle();
            show(main, "start");
        } finally {
            helpDesk.stop();
            ads.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Saves the activity's window as NAME.png in the build directory and prints the texts shown on it. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build directory (target/, or the one given with -Dout) holds test-classes/.
        File dir = new File(StartApp.class.getClassLoader().getResource("").toURI()).getParentFile();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
