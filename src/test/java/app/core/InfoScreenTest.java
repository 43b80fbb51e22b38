/*
 * Drives the Info page through the main activity under Robolectric: each test starts the app on a
 * fixed Shabbat by passing a day number in the launch intent, picks Info in the drawer menu, idles
 * the looper, then reads views off the pager's current page. The helpers form one chain: day()
 * makes the number open() passes, page() finds the page on screen, text() reads its fields,
 * touch() feeds raw multi-finger events to the pager, and started() drains the activity starts the
 * shadow recorded. Preferences written before Info is chosen, and permission results fed straight
 * to the activity, steer what the page and the save action do.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Info screen, chosen in the drawer: a day's texts, molad and learning; swipe, pinch, save and share. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class InfoScreenTest {
    /** Shabbat Bereishit 5784, 29 Tishrei: Shabbat Mevarchim of Cheshvan. */
    private static final LocalDate BEREISHIT = LocalDate.of(2023, 10, 14);

    /**
     * Turns a civil date into the app's day number by adding 2092591 to its epoch day, the same
     * offset the molad test checks on HalakimTime.days; 14 October 2023 is epoch day 19644, giving
     * 2112235.
     */
    private static int day(LocalDate date) {
        return 2092591 + (int) date.toEpochDay();
    }

    /** Starts the app on Shabbat Bereishit and picks Info in the drawer. */
    private static MainActivity open() {
        // The day number travels as an int extra, so the activity opens on that day; Info is then
        // picked through the drawer menu, and the idle lets the fragment switch and its first page
        // finish.
        MainActivity main = TestDevice.startMain(new Intent().putExtra("INTENT_LUNAR_DAY", day(BEREISHIT)));
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_info, 0);
        TestDevice.idle();
        return main;
    }

    /**
     * Looks up the view whose tag equals the pager's current item index as a boxed Integer, so it
     * relies on each page being tagged with its position; neighbouring pages the pager keeps are
     * not matched.
     */
    static View page(DayFragment fragment) {
        return fragment.pager.findViewWithTag(fragment.pager.getCurrentItem());
    }

    private static TextView text(View page, int id) {
        return page.findViewById(id);
    }

    @Test
    public void shabbatPageShowsItsNameMoladAndChosenLearning() {
        MainActivity main = TestDevice.startMain(new Intent().putExtra("INTENT_LUNAR_DAY", day(BEREISHIT)));
        // Written and committed before Info is chosen, so the page sees the value when it builds
        // its learning rows; commit, unlike apply, writes at once.
        Prefs.sharedPrefs(main).edit().putBoolean("preferences_learning_show_yerushalmi", false).commit();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_info, 0);
        TestDevice.idle();
        View page = page((InfoFragment) main.currentFragment);

        assertEquals(main.getString(R.string.shabbat) + " בראשית", text(page, R.id.label_holidayText).getText().toString());
        assertTrue(text(page, R.id.label_dateValueText).getText().toString().endsWith("חשון"));
        assertEquals(View.GONE, page.findViewById(R.id.label_parshaText).getVisibility());
        // Molad Cheshvan 5784: Saturday night 18 h 33 min 1 part.
        View molad = page.findViewById(R.id.molad_upper_he);
        assertEquals(View.VISIBLE, molad.getVisibility());
        assertEquals("18 33 1", text(molad, R.id.molad_2).getText() + " " + text(molad, R.id.kidush).getText() + " " + text(molad, R.id.early_levana).getText());
        View lower = page.findViewById(R.id.molad_lower);
        assertEquals(View.GONE, lower.getVisibility());
        molad.performClick();
        assertEquals(View.VISIBLE, lower.getVisibility());
        // Jerusalem time: the molad is 16:10:22 UTC (Jerusalem mean time is UTC+2:22:41), 19:10:22 IDT.
        TabLayout zones = lower.findViewById(R.id.calDayPicker);
        zones.getTabAt(1).select();
        // The text itself is the failure message; the substring 7:10:22 matches a twelve-hour
        // rendering of 19:10:22, which a 24-hour "19:10:22" would not contain.
        assertTrue(text(lower, R.id.on_molad_1).getText().toString(), text(lower, R.id.on_molad_1).getText().toString().contains("7:10:22"));
        // Adding the date to the calendar stays behind the app's licence check, which holds on this device.
        lower.findViewById(R.id.on_molad_1).performClick();
        assertEquals(main.getString(R.string.calendar_add_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(started(main, Intent.ACTION_INSERT));

        View learning = page.findViewById(R.id.learning_container);
        // Learning rows are found by their tag, the label string each decoder returns for false,
        // so this check follows whatever that label is.
        assertEquals("קידושין ס\"ב", text(learning.findViewWithTag(HebrewMonthCycleDecoder.label(false)), R.id.label_learning_value).getText().toString());
        assertNull(learning.findViewWithTag(HalfMonthCycleDecoder.label(false)));
    }

    /**
     * Builds one event with a pointer for each x value, ids 0, 1 and so on in order, every pointer
     * at y 300 and all stamped with the same time; for POINTER_DOWN and POINTER_UP the caller must
     * already have shifted the pointer index into the action.
     */
    private static void touch(View view, long time, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void swipeMovesADayAndPinchScalesTheTextForGood() {
        MainActivity main = open();
        InfoFragment info = (InfoFragment) main.currentFragment;
        // Moving the pager one item forward moves one day, so the activity's current day becomes
        // the Saturday's number plus one.
        info.pager.setCurrentItem(info.pager.getCurrentItem() + 1);
        TestDevice.idle();
        assertEquals(day(BEREISHIT) + 1, main.currentDay);
        View sunday = page(info);
        assertEquals(View.GONE, sunday.findViewById(R.id.label_holidayText).getVisibility());
        assertTrue(text(sunday, R.id.label_dateValueText).getText().toString().endsWith("חשון"));

        // Two fingers move apart: the text grows, the day stays, and the scale is saved.
        float size = text(sunday, R.id.label_dateValueText).getTextSize();
        long t = SystemClock.uptimeMillis();
        touch(info.pager, t, MotionEvent.ACTION_DOWN, 200);
        touch(info.pager, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300);
        // Each of the five moves spreads the fingers 60 px further apart, from 200 and 300 (100
        // px) to 50 and 450 (400 px), a fourfold span, well past the 1.5 asked of the saved scale.
        for (int k = 1; k <= 5; k++)
            touch(info.pager, t + 20 * k, MotionEvent.ACTION_MOVE, 200 - 30 * k, 300 + 30 * k);
        touch(info.pager, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 450);
        touch(info.pager, t + 200, MotionEvent.ACTION_UP, 50);
        TestDevice.idle();
        assertEquals(day(BEREISHIT) + 1, main.currentDay);
        // Read back with a default of 1, so a gesture that stored nothing fails the next check.
        float scale = Prefs.getFloatPreference(main, "preferences_info_view_font_scale", 1);
        assertTrue(scale > 1.5f);
        // The size measured before the pinch times the stored scale, within half a pixel, on the
        // page looked up afresh.
        assertEquals(size * scale, text(page(info), R.id.label_dateValueText).getTextSize(), 0.5f);

        // Info chosen again after another view keeps the scale.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_monthly, 0);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_info, 0);
        TestDevice.idle();
        assertEquals(size * scale, text(page((InfoFragment) main.currentFragment), R.id.label_dateValueText).getTextSize(), 0.5f);
    }

    /** The last activity started with the action since the last call, or null. */
    static Intent started(MainActivity main, String action) {
        // Pulls every recorded start until the queue is empty and keeps the last that matches, so
        // each call also discards every other start and a later call sees only newer ones.
        Intent found = null;
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            if (action.equals(started.getAction())) found = started;
        return found;
    }

    @Test
    public void saveWritesAndSharesThePngOnlyWithStoragePermission() throws Exception {
        MainActivity main = open();
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The file name carries the ISO form of the day shown, inside the folder CalendarUtils
        // picks, which the line above places under external storage.
        File png = new File(CalendarUtils.getPictureDir(), "info_2023-10-14.png");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        toolbar.getMenu().performIdentifierAction(R.id.action_save_day, 0);
        assertEquals(storage[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Result -1 is PackageManager's PERMISSION_DENIED, so no file may appear and no share
        // sheet may start; result 0 below is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(9, storage, new int[] {-1});
        TestDevice.idle();
        assertTrue(!png.exists());
        assertNull(started(main, Intent.ACTION_CHOOSER));

        toolbar.getMenu().performIdentifierAction(R.id.action_save_day, 0);
        main.onRequestPermissionsResult(9, storage, new int[] {0});
        TestDevice.idle();
        byte[] bytes = Files.readAllBytes(png.toPath());
        // Decoding the bytes into a bitmap of positive size shows the file holds a whole image,
        // not merely that it exists.
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        // The share goes through a chooser, and the SEND intent it offers is the one wrapped under
        // EXTRA_INTENT.
        Intent send = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, its path mirroring the
        // external Pictures folder set above rather than a raw file path.
        assertEquals("content://com.nortetec.hebdate.fileprovider/external/Pictures/info_2023-10-14.png", stream.toString());
    }
}
