/*
 * Drives the main activity under Robolectric through its toolbar menu, drawer, bottom bar,
 * permission results and broadcasts, checking where the shown view lands and which intents it
 * starts. The shown position is read from the current fragment as an absolute day index, and
 * getPageCount() is today's index, so day() turns a civil date into the index a test should
 * expect. Calendar events come from a test calendar provider installed before the activity starts.
 * Every test starts its own main screen, and the time-zone test restores the JVM default zone
 * afterwards.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.util.Calendar;
import android.icu.util.HebrewCalendar;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nortetec.hebdate.DatePickerActivity;
import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.SearchActivity;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's actions: toolbar menu, search, drawer licence, header, bottom bar and refreshes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActionsTest {

    /** Picks a toolbar menu item (or one of its submenu) as a user does. */
    private static void pick(MainActivity main, int id) {
        // performIdentifierAction returns false when no item with that id handles the action, so a
        // missing menu item fails here rather than doing nothing.
        assertTrue(menu(main).performIdentifierAction(id, 0));
        // Idling runs the work the pick posts, such as opening a dialog or moving the view.
        TestDevice.idle();
    }

    private static Menu menu(MainActivity main) {
        // The menu is read from the toolbar view, which holds the app's actions.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(android.app.Activity screen, int id) {
        // Searching the decor view also finds views outside the content area, such as the
        // snackbar's text.
        return ((TextView) screen.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private static int shown(MainActivity main) {
        // getCount() of the current fragment is read as the shown absolute day, the same scale as
        // day() and getPageCount().
        return ((ResultSource) main.currentFragment).getCount();
    }

    /** Types a value into a number picker's field, as a user who then moves on. */
    private static void type(View chooser, int picker, String value) {
        // A NumberPicker's first child is its input field.
        EditText field = (EditText) ((NumberPicker) chooser.findViewById(picker)).getChildAt(0);
        field.requestFocus();
        field.setText(value);
        // Clearing focus makes the picker take the typed text as its value, as it does when a user
        // moves on.
        field.clearFocus();
    }

    /** The absolute day of a civil date, counted from today's. */
    private static int day(MainActivity main, LocalDate date) {
        // getPageCount() is today's index, so tomorrow maps to getPageCount() + 1 and a date 40
        // days back to getPageCount() - 40.
        return main.getPageCount() + (int) ChronoUnit.DAYS.between(LocalDate.now(), date);
    }

    private static long noon() {
        // Today at 12:00 in the default zone, in epoch milliseconds: the begin time the details
        // action is expected to use.
        return LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void todayBringsMovedViewBack() {
        MainActivity main = TestDevice.startMain(null);
        String month = text(main, R.id.center_line_1);
        ((ResultSource) main.currentFragment).setItemChecked(shown(main) + 40, false);
        // Moving 40 days ahead always reaches another month, since no month has more than 31 days,
        // so the header must change.
        TestDevice.idle();
        assertNotEquals(month, text(main, R.id.center_line_1));
        pick(main, R.id.menu_action_today);
        // Today returns the view to today's index and to the original month.
        assertEquals(main.getPageCount(), shown(main));
        assertEquals(month, text(main, R.id.center_line_1));
    }

    /** The civil chooser keeps the day inside the month: 31 January, then February, gives February's last day. */
    @Test
    public void changeDateMovesViewToChosenDay() {
        MainActivity main = TestDevice.startMain(null);
        pick(main, R.id.menu_action_change);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View chooser = dialog.findViewById(R.id.choice_day).getRootView();
        // Next year is used, with 31 January typed before February, so the day has to be clamped
        // when the month changes.
        int year = LocalDate.now().getYear() + 1;
        type(chooser, R.id.choice_year, String.valueOf(year));
        type(chooser, R.id.choice_month, "Jan");
        type(chooser, R.id.choice_day, "31");
        // Switching to Feb after day 31 clamps the day to February's 28th or 29th.
        type(chooser, R.id.choice_month, "Feb");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        // YearMonth.atEndOfMonth gives 29 February in a leap year, otherwise the 28th.
        assertEquals(day(main, YearMonth.of(year, 2).atEndOfMonth()), shown(main));
    }

    @Test
    public void detailsOpensNewEventAtNoonOfShownDay() {
        MainActivity main = TestDevice.startMain(null);
        pick(main, R.id.menu_action_details);
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        long noon = noon();
        // The event runs for one hour, from noon to 13:00 of the shown day, which here is today.
        assertEquals(noon, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(noon + 3600000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void hebcalOpensItsDialogAndThenTheBrowser() {
        MainActivity main = TestDevice.startMain(null);
        pick(main, R.id.menu_action_rr);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the dialog's positive button starts the browser, and the URL comes from the app's
        // string resource.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(main.getString(R.string.hebcal_url), browse.getDataString());
    }

    @Test
    public void licenceWithoutDelegateShowsToast() {
        MainActivity main = TestDevice.startMain(null);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_license, 0);
        // With nothing to handle the licence item, a toast is shown and no activity starts.
        TestDevice.idle();
        assertEquals(main.getString(R.string.menu_mslurge_bad), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Search through the toolbar lists the device-calendar events that hold the word; choosing one views it; a blank query sends nothing. */
    @Test
    public void searchListsMatchingEvents() {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        long home = calendar.addCalendar("Home");
        // Both events share the same one-hour slot, so only the title decides the match.
        long party = calendar.addEvent(home, "Chanukah party", 1797422400000L, 1797426000000L, false);
        calendar.addEvent(home, "Dentist", 1797422400000L, 1797426000000L, false);
        MainActivity main = TestDevice.startMain(null);
        MenuItem item = menu(main).findItem(R.id.menu_action_search);
        item.expandActionView();
        SearchView field = (SearchView) item.getActionView();
        // A blank query submitted with true starts no search activity.
        field.setQuery(" ", true);
        assertNull(shadowOf(main).getNextStartedActivity());
        item.expandActionView();
        field.setQuery("party", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        // The query reaches SearchActivity in the standard SearchManager.QUERY extra.
        assertEquals("party", search.getStringExtra(SearchManager.QUERY));
        SearchActivity found = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView list = found.findViewById(android.R.id.list);
        // Only "Chanukah party" holds the word, so the list has one row.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(found).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Viewing the row opens the event's content URI, whose last segment is the party event's
        // id.
        assertEquals(party, ContentUris.parseId(view.getData()));
    }

    /** While the search screen is shown, a new matching event joins its list (events-changed handler); once it is paused, none does. */
    @Test
    public void searchScreenFollowsCalendarChanges() {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        long home = calendar.addCalendar("Home");
        TestDevice.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The search screen is built straight from an ACTION_SEARCH intent, without going through
        // the main screen.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "party");
        ActivityController<SearchActivity> screen =
                Robolectric.buildActivity(SearchActivity.class, search).setup();
        ListView list = screen.get().findViewById(android.R.id.list);
        // No event matches yet, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());
        calendar.addEvent(home, "Purim party", 1797422400000L, 1797426000000L, false);
        TestDevice.idle();
        // Idling lets the change notice reach the resumed screen, which queries again and shows
        // the new match.
        assertEquals(1, list.getAdapter().getCount());
        screen.pause();
        calendar.addEvent(home, "Office party", 1797422400000L, 1797426000000L, false);
        TestDevice.idle();
        // After the pause the new match is not added, so the count stays at 1.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The bottom bar switches to the day view; the header then names the shown day relative to today. */
    @Test
    public void bottomBarSwitchesViewAndHeaderFollows() {
        MainActivity main = TestDevice.startMain(null);
        // The bottom bar's work-week button shows the day view at position 1 and checks its drawer
        // item.
        main.findViewById(R.id.navigator_workweek).performClick();
        TestDevice.idle();
        assertEquals(1, ((ResultSource) main.currentFragment).getPosition());
        assertTrue(main.findViewById(R.id.navigator_workweek).isSelected());
        assertEquals(R.id.nav_day, main.navigationView.getCheckedItem().getItemId());
        // The second line names the day in the app's language whatever the layout direction.
        assertTrue(text(main, R.id.center_line_2).startsWith(main.getString(R.string.header_today) + ", "));
        ((ResultSource) main.currentFragment).setItemChecked(shown(main) + 1, false);
        // One day ahead changes the second line from today's word to tomorrow's.
        TestDevice.idle();
        assertTrue(text(main, R.id.center_line_2).startsWith(main.getString(R.string.header_tomorrow) + ", "));
    }

    /** In the Hebrew month view the chooser is Hebrew; the 13th month of a leap year becomes the 12th of a plain year. */
    @Test
    public void hebrewChooserKeepsMonthInsidePlainYear() {
        MainActivity main = TestDevice.startMain(null);
        // The yearly drawer view makes the chooser Hebrew.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_yearly, 0);
        TestDevice.idle();
        pick(main, R.id.menu_action_change);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View chooser = dialog.findViewById(R.id.choice_day).getRootView();
        NumberPicker month = chooser.findViewById(R.id.choice_month);
        // 5787 is a leap year with 13 months, indices 0 to 12; 5788 is a plain year with 12
        // months, indices 0 to 11.
        type(chooser, R.id.choice_year, "5787");
        assertEquals(12, month.getMaxValue());
        // Month index 12 is the leap year's last month.
        type(chooser, R.id.choice_month, month.getDisplayedValues()[12]);
        type(chooser, R.id.choice_year, "5788");
        assertEquals(11, month.getMaxValue());
        // Changing to the plain year clamps index 12 to 11, that year's last month.
        assertEquals(11, month.getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        HebrewCalendar shown = new HebrewCalendar();
        // The shown date is rebuilt as now plus the offset from today's index, in whole days of
        // 86400000 ms.
        shown.setTimeInMillis(System.currentTimeMillis() + (shown(main) - main.getPageCount()) * 86400000L);
        assertEquals(5788, shown.get(Calendar.YEAR));
        // ICU's HebrewCalendar numbers Elul as month 12 in every year, so the plain year's last
        // month comes out as ELUL.
        assertEquals(HebrewCalendar.ELUL, shown.get(Calendar.MONTH));
        // The day is the chooser's own day value, unchanged by the month clamp.
        assertEquals(((NumberPicker) chooser.findViewById(R.id.choice_day)).getValue(), shown.get(Calendar.DATE));
    }

    /** On a first start whose launch view needs the calendar, denying it shows the month view. */
    @Test
    public void deniedLaunchViewFallsBackToMonth() {
        Application app = TestDevice.start();
        // Launch view "1" is stored, and preferences are reloaded, before the activity is built.
        Prefs.sharedPrefs(app).edit().putString("preferences_default_action_launch", "1").commit();
        Prefs.reloadPreferences((HebDateApplication) app);
        MainActivity.resetFragmentType();
        Prefs.setUserAcceptedDisclosure(app, true);
        // The activity is started from the launcher intent, as on a first start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        String[] calendar = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both permission requests, codes 1 and 4, are answered with a denial.
        main.onRequestPermissionsResult(1, calendar, denied);
        main.onRequestPermissionsResult(4, calendar, denied);
        TestDevice.idle();
        // Position 4 is the month view.
        assertEquals(4, ((ResultSource) main.currentFragment).getPosition());
    }

    /** Without calendar access the day view is refused with a snackbar; its action opens the date picker, whose OK moves the view. */
    @Test
    public void snackbarOpensDatePickerThatMovesView() {
        MainActivity main = TestDevice.startMain(null);
        // Calendar access is denied on the shadow application before the day view is tried.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        main.findViewById(R.id.navigator_workweek).performClick();
        // Answering request code 4 with a denial keeps the month view at position 4 and shows the
        // snackbar.
        main.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TestDevice.idle();
        assertEquals(4, ((ResultSource) main.currentFragment).getPosition());
        // The snackbar's text is the app's loading string.
        assertEquals(main.getString(R.string.loading), text(main, R.id.snackbar_text));
        // The snackbar sits in the decor view, so its action button is found there.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, open).setup().get();
        TestDevice.idle();
        String today = text(picker, R.id.center_line_1);
        int year = LocalDate.now().getYear() + 1;
        // getState(picker) gives the view that holds the picker's number pickers, which type()
        // fills in.
        type(DatePickerActivity.getState(picker), R.id.choice_year, String.valueOf(year));
        TestDevice.idle();
        // The header changes once the typed year is taken.
        assertNotEquals(today, text(picker, R.id.center_line_1));
        shadowOf(picker).clickMenuItem(R.id.menu_action_go);
        Intent back = shadowOf(picker).getNextStartedActivity();
        // The Go intent is handed to the existing main screen through onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, back);
        TestDevice.idle();
        // The expected index is today's day and month in the next year; LocalDate.withYear turns
        // 29 February into the 28th.
        assertEquals(day(main, LocalDate.now().withYear(year)), shown(main));
    }

    /** A time-zone change while the screen is shown reloads the zone and today's date. */
    @Test
    public void timeZoneChangeReloadsToday() {
        MainActivity main = TestDevice.startMain(null);
        TimeZone before = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Kiritimati is UTC+14 and Etc/GMT+12 is UTC-12. Being 26 hours apart, their dates always
        // differ, so if Kiritimati's day equals today's index the other zone's does not, and the
        // broadcast must change getPageCount().
        String zone = DualCalendarDate.millisToDayInZone(now, "Pacific/Kiritimati") != main.getPageCount()
                ? "Pacific/Kiritimati" : "Etc/GMT+12";
        try {
            // The default zone changes before the broadcast, so the app sees the new zone when it
            // handles it.
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            main.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            TestDevice.idle();
            assertEquals(zone, main.getTimeZoneId());
            assertEquals(DualCalendarDate.millisToDayInZone(now, zone), main.getPageCount());
            // The widget state's today follows the new index as well.
            assertEquals(main.getPageCount(), main.widgetState.today);
        } finally {
            // Restored in finally, so a failed assertion doesn't leave the changed zone for later
            // tests.
            TimeZone.setDefault(before);
        }
    }

    /** A change of the device calendar reloads the shown month's events. */
    @Test
    public void calendarChangeRefreshesShownView() throws InterruptedException {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        long home = calendar.addCalendar("Home");
        MainActivity main = TestDevice.startMain(null);
        // The first child of the calendar fragment's pager holds the month view whose events are
        // checked.
        MonthView2 month = ((MonthView) ((CalendarFragment) main.currentFragment).pager.childViews[0]).calendarView;
        assertEquals(0, month.events.size());
        long noon = noon();
        // An event today at noon falls inside the shown month.
        calendar.addEvent(home, "Lunch", noon, noon + 3600000, false);
        // The events load on the loader's own thread.
        for (int i = 0; i < 100 && month.events.isEmpty(); i++) {
            // Up to 100 rounds of 20 ms, about 2 s, waiting for the loader thread; idling each
            // round delivers its result to the main thread.
            TestDevice.idle();
            Thread.sleep(20);
        }
        assertEquals("Lunch", ((CalendarEvent) month.events.get(0)).title);
    }
}
