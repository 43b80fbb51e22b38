/*
 * Drives the Zmanim screen the way a user would, on a fixed day. open() starts the main screen on
 * that day, and pickZmanim() selects the screen and grants location. row() and lines() read what a
 * time row shows, and the popup helpers find and click entries in the latest popup window.
 * Expected times come from dayTimes(), which calls DayTimes directly, and shown() formats them as
 * the screen should, so each assertion checks the screen against a separate calculation. Settings
 * written here persist until reloadPreferences() is called, which the last test uses so that a new
 * screen reads the saved choices.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/** The Zmanim screen, chosen in the drawer: a location's times per day, the location popup, row choices. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ZmanimScreenTest {
    /**
     * Every day number below is this date's epoch day plus the same 2092591 offset, so the screen
     * and dayTimes() work on the same day.
     */
    private static final LocalDate DAY = LocalDate.of(2023, 10, 14);
    /**
     * Type code passed to getTime() for the single line of the SUNRISE row.
     */
    private static final int SUNRISE = 0x10000;

    /** The user picks Zmanim in the drawer and allows the location permission it asks for. */
    private static ZmanimFragment pickZmanim(MainActivity main) {
        // Idling after the menu action and again after the permission result lets the posted work
        // run before currentFragment is read and cast; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_omer, 0);
        TestDevice.idle();
        main.onRequestPermissionsResult(5, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        TestDevice.idle();
        return (ZmanimFragment) main.currentFragment;
    }

    private static ZmanimFragment open(boolean clock24) {
        // The day goes in as the INTENT_LUNAR_DAY extra, so the screen opens on DAY, the day
        // dayTimes(0, …) computes.
        MainActivity main = TestDevice.startMain(new Intent().putExtra("INTENT_LUNAR_DAY", 2092591 + (int) DAY.toEpochDay()));
        if (clock24) {
            // Commits the settings that shown(…, true) expects (24-hour clock, no seconds) and
            // reloads them so Prefs holds the new values before the screen is picked.
            Prefs.sharedPrefs(main).edit().putString("preferences_twentyfour_hour_zmanim", "2").putBoolean("preferences_show_seconds", false).commit();
            Prefs.reloadPreferences((HebDateApplication) main.getApplication());
        }
        return pickZmanim(main);
    }

    /**
     * Searches the panel's children by item name, assuming every child is a ZmanimRowView; returns
     * null when no row has that name.
     */
    private static ZmanimRowView row(ZmanimFragment zmanim, String name) {
        ZmanimPanel panel = (ZmanimPanel) InfoScreenTest.page(zmanim);
        for (int i = 0; i < panel.container.getChildCount(); i++) {
            ZmanimRowView row = (ZmanimRowView) panel.container.getChildAt(i);
            if (row.item.name.equals(name)) return row;
        }
        return null;
    }

    /** The shown lines of a row, as "variant=time". */
    private static List<String> lines(ZmanimRowView row) {
        // Only VISIBLE rows count, so hidden variants are left out; each label comes from the
        // check box at the same index, which is empty for a single-line row such as SUNRISE,
        // giving "=time".
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < row.rows.size(); i++)
            if (row.rows.get(i).getVisibility() == View.VISIBLE)
                lines.add(row.checkBoxes.get(i).getText() + "=" + row.timeViews.get(i).getText());
        return lines;
    }

    /** A time as the screen shows it: H:mm in 24-hour minutes, else h:mm:ss with a or p. */
    private static String shown(float hours, boolean clock24) {
        // Fractions of a second are truncated. The 24-hour form adds 30 s to round to the nearest
        // minute: 6:59:45 (s = 25185) becomes 25215, giving 7:00. The 12-hour form keeps the
        // seconds and maps hour 0 to 12a and hour 13 to 1p: the same s gives 6:59:45a, and s =
        // 46800 gives 1:00:00p.
        int s = (int) (hours * 3600);
        return clock24 ? String.format(Locale.US, "%d:%02d", (s + 30) / 3600, (s + 30) / 60 % 60)
                : String.format(Locale.US, "%d:%02d:%02d%s", (s / 3600 + 11) % 12 + 1, s / 60 % 60, s % 60, s < 43200 ? "a" : "p");
    }

    private static float dayTimes(int dayOffset, int locationId, int type) {
        // Computes the expected time for DAY plus dayOffset days at the stored location with that
        // id, without going through the screen.
        return new DayTimes(new DualCalendarDate(2092591 + (int) DAY.toEpochDay() + dayOffset), LocationWriter.loadLocation(locationId)).getTime(type);
    }

    /** The list of the popup menu shown last. */
    private static ListView popup(Application app) {
        // Reads the shadow application's latest popup window, so the popup must have been opened
        // just before; its content view is the ListView whose adapter holds MenuItems.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static MenuItem popupItem(Application app, int position) {
        return (MenuItem) popup(app).getAdapter().getItem(position);
    }

    private static void clickPopup(Application app, int itemId) {
        ListView list = popup(app);
        int i = 0;
        while (((MenuItem) list.getAdapter().getItem(i)).getItemId() != itemId) i++;
        // The search above requires the id to be in the list. The click is made with no view, and
        // the idle lets its effects run before the caller checks them.
        list.performItemClick(null, i, itemId);
        TestDevice.idle();
    }

    @Test
    public void homeTimesOfTheDayAreDayTimesIn24HourMinutesAndASwipeMovesADay() {
        ZmanimFragment zmanim = open(true);
        MainActivity main = (MainActivity) zmanim.getActivity();
        // The home location's title carries "(DST)" on this October day, and DAWN shows three
        // labelled variants by default, each computed with its own type code.
        int home = Prefs.getDefaultLocation();
        assertEquals("US, NY, New York (DST)", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("=" + shown(dayTimes(0, home, SUNRISE), true)), lines(row(zmanim, "SUNRISE")));
        assertEquals("Dawn", row(zmanim, "DAWN").titleView.getText().toString());
        assertEquals(List.of("19.8°=" + shown(dayTimes(0, home, 262154), true), "16.1°=" + shown(dayTimes(0, home, 262152), true),
                "72 minutes=" + shown(dayTimes(0, home, 262146), true)), lines(row(zmanim, "DAWN")));

        // Adding a time to the calendar stays behind the app's licence check, which holds on this device.
        row(zmanim, "SUNRISE").timeViews.get(0).performClick();
        assertEquals(main.getString(R.string.calendar_add_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(InfoScreenTest.started(main, Intent.ACTION_INSERT));

        // Moving the pager one page forward must advance both the shown times and the activity's
        // currentDay by exactly one day.
        zmanim.pager.setCurrentItem(zmanim.pager.getCurrentItem() + 1);
        TestDevice.idle();
        assertEquals(List.of("=" + shown(dayTimes(1, home, SUNRISE), true)), lines(row(zmanim, "SUNRISE")));
        assertEquals(2092591 + (int) DAY.toEpochDay() + 1, main.currentDay);
    }

    @Test
    public void locationPopupListsHomeFirstAndSwitchesTheLocation() {
        // Uses the 12-hour settings, so times are compared down to the second.
        ZmanimFragment zmanim = open(false);
        MainActivity main = (MainActivity) zmanim.getActivity();
        Application app = main.getApplication();
        // Tapping the title opens the location popup; London's item id is found by its title and
        // is used both for the click and as the location id that is saved and recomputed.
        main.findViewById(R.id.title_frame).performClick();
        int london = -1;
        for (int i = 0; i < popup(app).getAdapter().getCount(); i++)
            if (popupItem(app, i).getTitle().toString().equals("UK, London")) london = popupItem(app, i).getItemId();
        clickPopup(app, london);

        assertEquals("UK, London (DST)", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(london, Prefs.sharedPrefs(main).getInt("preferences_last_location", 0));
        assertEquals(List.of("=" + shown(dayTimes(0, london, SUNRISE), false)), lines(row(zmanim, "SUNRISE")));

        // The toolbar's location item opens the popup again: home first, then the current location.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_location, 0);
        // The home entry's title carries a trailing star, and the checked state marks the location
        // in use.
        assertEquals("US, NY, New York ★", popupItem(app, 0).getTitle().toString());
        assertEquals("UK, London", popupItem(app, 1).getTitle().toString());
        assertTrue(popupItem(app, 1).isChecked());
    }

    @Test
    public void showAllListsHiddenVariantsAndChosenOnesSurviveARestart() {
        ZmanimFragment zmanim = open(true);
        MainActivity main = (MainActivity) zmanim.getActivity();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Show-all reveals every DAWN variant, six in all, including the ones hidden by default.
        toolbar.getMenu().performIdentifierAction(R.id.menu_action_all, 0);
        ZmanimRowView dawn = row(zmanim, "DAWN");
        assertEquals(6, lines(dawn).size());

        // Choosing select from the row's own menu enters edit mode, shown by the confirm button
        // becoming visible.
        dawn.menuButton.performClick();
        clickPopup(main.getApplication(), R.id.zmanim_select);
        assertEquals(View.VISIBLE, dawn.findViewById(R.id.confirmSettings).getVisibility());
        // Keep only the second and third variants, both hidden by default.
        for (int i = 0; i < 6; i++)
            if (dawn.checkBoxes.get(i).isChecked() != (i == 1 || i == 2)) dawn.checkBoxes.get(i).performClick();
        List<String> chosen = lines(dawn).subList(1, 3);
        dawn.findViewById(R.id.confirmSettings).performClick();
        // The second show-all action turns it off again, so only the confirmed choice should
        // remain visible.
        toolbar.getMenu().performIdentifierAction(R.id.menu_action_all, 0);
        assertEquals(chosen, lines(dawn));

        // The choice is read back from the saved settings by a new Zmanim screen.
        Prefs.reloadPreferences((HebDateApplication) main.getApplication());
        // Leaving for the info screen and coming back through pickZmanim makes the lookup use a
        // new panel, so the match cannot come from the old views.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_info, 0);
        TestDevice.idle();
        assertEquals(chosen, lines(row(pickZmanim(main), "DAWN")));
    }
}
