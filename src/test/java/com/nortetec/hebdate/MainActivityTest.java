/*
 * Tests the app's start and its main screen, using helpers in place of the user's taps. TestDevice
 * starts the application or the main activity, header() reads the two centre header lines, and
 * clickNavigation() with settle() opens or closes the drawer and lets its slide finish. The tests
 * check what the started app provides, the header for a given launch time and view setting, and
 * that each drawer item either switches the shown fragment or starts another activity.
 */
package com.nortetec.hebdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.AppUtils;
import app.core.FeedbackActivity;
import app.core.HebDateApplication;
import app.core.Prefs;
import app.core.TestDevice;
import app.core.WelcomeActivity;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start: the app, then its main screen with the header, the drawer and the views it opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest {

    /**
     * Joins the header's two lines with " / "; in the info view the Hebrew date comes first, and
     * in the monthly view the Gregorian month comes first.
     */
    private static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.center_line_1)).getText() + " / "
                + ((TextView) main.findViewById(R.id.center_line_2)).getText();
    }

    @Test
    public void applicationStartsWhole() {
        Application app = TestDevice.start();
        // The log file's name ends with AppUtils.logTag, and each of the four typeface styles, 0
        // to 3, must be loaded.
        assertTrue(new File(app.getFilesDir(), "Log_File_Name_" + AppUtils.logTag).exists());
        for (int style = 0; style < 4; style++) {
            assertNotNull(HebDateApplication.getTypeface(style));
        }
        assertNotNull(HebDateApplication.getDataCache());
        assertNotNull(HebDateApplication.getSession());
        assertEquals(2, Prefs.getSettingsVersion());
        // Behind the expiry check the app runs restricted.
        assertTrue(HebDateApplication.isLicensed());
    }

    @Test
    public void headerShowsTheLaunchDayInTheViewTheSettingsChoose() {
        Application app = TestDevice.start();
        // Stores launch action "6" and reloads the settings so that the next MainActivity opens on
        // it; the assertion below shows that it opens the InfoFragment.
        Prefs.sharedPrefs(app).edit().putString("preferences_default_action_launch", "6").commit();
        Prefs.reloadPreferences((HebDateApplication) app);
        Intent extras = new Intent();
        // 9 April 2024, a Tuesday, was 1 Nisan 5784, in a year with Adar I and Adar II.
        extras.putExtra("CURRENT_MILLIS", LocalDateTime.of(2024, 4, 9, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        MainActivity main = TestDevice.startMain(extras);
        assertEquals("InfoFragment", main.currentFragment.getClass().getSimpleName());
        assertEquals("שלישי, א ניסן ה-תשפד / Tue, Apr 9 2024", header(main));
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_monthly, 0);
        TestDevice.idle();
        // The monthly header lists the Hebrew months that the Gregorian month overlaps.
        assertEquals("April 2024 / אדר ב'-ניסן ה-תשפד", header(main));
    }

    /** Lets the drawer's slide run: the looper's clock moves on and each frame is drawn. */
    private static void settle(MainActivity main) {
        // Eight steps of 100 ms give the slide 800 ms of looper time; drawing the decor view at
        // each step lets frame-driven animation move on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Taps the toolbar's drawer button. */
    private static void clickNavigation(MainActivity main) {
        // The drawer button is found as the ImageButton whose drawable is the toolbar's navigation
        // icon.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
    }

    @Test
    public void drawerOpensAndEachItemSwitchesToItsView() {
        MainActivity main = TestDevice.startMain(null);
        shadowOf((Application) main.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickNavigation(main);
        settle(main);
        assertTrue(main.isDrawerOpen());
        Menu menu = main.navigationView.getMenu();
        // Eleven items: the seven views checked below, plus licence, feedback, intro and settings.
        assertEquals(11, menu.size());
        // Back closes the open drawer and keeps the screen.
        main.onBackPressed();
        settle(main);
        assertFalse(main.isDrawerOpen());
        assertFalse(main.isFinishing());

        // Each view item shows its view; the first closes the drawer it was chosen from.
        int[] items = {R.id.nav_day, R.id.nav_weeks, R.id.nav_zmanim, R.id.nav_monthly, R.id.nav_yearly, R.id.nav_info, R.id.nav_omer};
        String[] views = {"DayViewFragment", "DayViewFragment", "DayViewFragment", "CalendarFragment", "CalendarFragment", "InfoFragment", "ZmanimFragment"};
        clickNavigation(main);
        settle(main);
        // type runs from 1 to 7 and must equal getFragmentType() for the item at index type - 1,
        // and that item must become the checked one.
        for (int type = 1; type <= 7; type++) {
            menu.performIdentifierAction(items[type - 1], 0);
            settle(main);
            assertFalse(main.isDrawerOpen());
            assertEquals(type, MainActivity.getFragmentType());
            assertEquals(views[type - 1], main.currentFragment.getClass().getSimpleName());
            assertEquals(items[type - 1], main.navigationView.getCheckedItem().getItemId());
        }
        menu.performIdentifierAction(R.id.nav_license, 0);
        // The licence item only shows a toast.
        assertEquals(main.getString(R.string.menu_mslurge_bad), ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.nav_feedback, 0);
        // getNextStartedActivity takes each intent off the queue, so every check sees only the
        // activity that its item started.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_intro, 0);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Settings take the screen's place.
        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
