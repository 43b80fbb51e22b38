/*
 * Robolectric tests that start the main screen on a chosen day, open the civil or the Hebrew month
 * page from the drawer, and check what the page draws, how it lays out its grid, and how it reacts
 * to swipes, taps and long presses. Each test builds its state through the helpers: day turns a
 * LocalDate into the app's day number, open starts and navigates, page reaches the month view, and
 * drawn, touch and drag stand in for the screen and the finger. Helpers that read the page need
 * open, or a drawer action followed by TestDevice.idle, to have run first.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** The month pages (drawer items Month and Hebrew month): grid, labels, events, swipes, taps and menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MonthViewTest {

    /**
     * First day of Pesach 5785; the event tests book an hour on it and the grid tests look for its
     * cell.
     */
    static final LocalDate PESACH = LocalDate.of(2025, 4, 13);

    /**
     * Adds a fixed offset to the epoch day, giving the number the app stores in hebrew.absoluteDay
     * and reads from INTENT_LUNAR_DAY, so dates can be compared with grid cells and currentDay
     * directly.
     */
    static int day(LocalDate date) {
        return 2092591 + (int) date.toEpochDay();
    }

    /**
     * Millisecond instant of the given hour on the date in the device's default zone, in the form
     * calendar events and insert intents use.
     */
    static long at(LocalDate date, int hour) {
        return date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Starts the app on the day and picks the drawer item. */
    static MainActivity open(LocalDate date, int item) {
        MainActivity main = TestDevice.startMain(new Intent().putExtra("INTENT_LUNAR_DAY", day(date)));
        // The drawer item picks the page type; without idling afterwards the fragment and its
        // pager may not be built yet.
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        TestDevice.idle();
        return main;
    }

    static MonthView page(MainActivity main) {
        // Takes the view at index 0 of the current fragment's pager as the month page under test.
        return (MonthView) ((CalendarFragment) main.currentFragment).pager.childViews[0];
    }

    /** The texts the page draws into each of its 42 cells. */
    static List<List<String>> drawn(MonthView page) {
        final List<List<String>> cells = new ArrayList<>();
        // One empty list per cell of the six-week grid, 6 rows by 7 columns, filled in draw order.
        for (int i = 0; i < 42; i++) cells.add(new ArrayList<String>());
        final MonthView2 grid = page.calendarView;
        // Draws the whole page into a throwaway bitmap of its own size through a Canvas whose text
        // calls are caught instead of painted.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Moves the baseline up one pixel so text whose baseline lies on a row's lower
                // edge is counted in the row it sits in; the cell index is row-major, so row 2,
                // column 3 is cell 17.
                Point cell = grid.pointToCell(new Point((int) x, (int) y - 1));
                cells.get(cell.y * 7 + cell.x).add(text);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                // Texts drawn from a character range are cut and recorded like whole strings, so
                // neither overload escapes the record.
                drawText(text.substring(start, end), x, y, paint);
            }
        });
        return cells;
    }

    static int cellOf(MonthView2 grid, LocalDate date) {
        // Linear search over the 42 cells; returns -1 when the date is not on the page, which
        // makes a later cells.get fail.
        for (int i = 0; i < 42; i++) if (grid.monthGrid.days[i].hebrew.absoluteDay == day(date)) return i;
        return -1;
    }

    /** Taps or long-presses the middle of the cell of a civil (left-to-right) page, as a finger does. */
    static void touch(MonthView page, int cell, boolean longPress) {
        MonthView2 grid = page.calendarView;
        // The centre between a cell's two column edges and two row edges; cell 13 gives column 6
        // and row 1. Edges are indexed by the column number as is, which holds only when columns
        // run left to right.
        float x = (grid.columnEdges[cell % 7] + grid.columnEdges[cell % 7 + 1]) / 2f;
        float y = (grid.rowEdges[cell / 7] + grid.rowEdges[cell / 7 + 1]) / 2f;
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling while the finger is down is what makes this a long press; without it the up
        // follows at once and the press counts as a tap.
        if (longPress) TestDevice.idle();
        // The up event keeps the down time so the view sees one gesture.
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestDevice.idle();
    }

    /** Drags a finger across the view in ten steps and lifts it. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move is 30 ms after the last and a tenth further along; going from 0.8 to 0.1
            // of the height, step 5 sits at 0.45.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The lift comes 30 ms after the tenth move, at the end point, and idling lets the page
        // settle before the caller reads the result.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, x1, y1, 0));
        TestDevice.idle();
    }

    static String header(MainActivity main) {
        // First line of the title bar, which shows the displayed month.
        return ((TextView) main.findViewById(R.id.center_line_1)).getText().toString();
    }

    static void pickFromMenu(String title) {
        // Takes whichever dialog opened last, so it must come right after the long press that
        // opened the menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks each row whose text equals the title; when none matches, nothing is clicked
            // and the test fails later on what it expected.
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        }
        TestDevice.idle();
    }

    /** Nisan 5785 in the civil grid of April 2025, weeks from Monday (the default): numbers, holidays and an event. */
    @Test
    public void civilMonthShowsNumbersHolidaysAndEvents() {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        // One morning event, 10:00 to 11:00, on Pesach in a new calendar, added before the app
        // starts.
        calendar.addEvent(calendar.addCalendar("Home"), "Seder guests", at(PESACH, 10), at(PESACH, 11), false);
        MainActivity main = open(PESACH, R.id.nav_monthly);
        MonthView2 grid = page(main).calendarView;
        List<List<String>> cells = drawn(page(main));
        // With weeks from Monday the April 2025 grid opens on Monday 31 March, so cell 0 holds 31
        // and its Hebrew date; counting on from there, 13 April lands in cell 13.
        assertEquals(Arrays.asList("31", "ב"), cells.get(0));
        assertEquals(Arrays.asList("1", "ג"), cells.get(cellOf(grid, LocalDate.of(2025, 4, 1))));
        int pesach = cellOf(grid, PESACH);
        assertEquals(13, pesach);
        List<String> texts = cells.get(pesach);
        // Pesach's texts come in draw order: holiday name, event line, civil number, Hebrew
        // number.
        assertEquals(Arrays.asList("פסח, יום א׳", "13", "טו"), Arrays.asList(texts.get(0), texts.get(2), texts.get(3)));
        assertTrue(texts.get(1), texts.get(1).startsWith("10:00"));
        assertTrue(cells.get(cellOf(grid, LocalDate.of(2025, 4, 28))).containsAll(Arrays.asList("א׳ ר״ח אייר", "28", "ל")));
        // cellDirty is set for the event's cell and for no other, holidays included.
        for (int i = 0; i < 42; i++) assertEquals("cell " + i, i == pesach, grid.cellDirty[i]);
    }

    /** A new size rebuilds the nine pages in place of the old ones. */
    @Test
    public void resizedPagerKeepsNinePages() {
        ShiftLayout pager = ((CalendarFragment) open(PESACH, R.id.nav_monthly).currentFragment).pager;
        assertEquals(9, pager.getChildCount());
        // Laying the pager out at half its width and height must still leave exactly nine
        // children.
        pager.layout(0, 0, pager.getWidth() / 2, pager.getHeight() / 2);
        assertEquals(9, pager.getChildCount());
    }

    /** The Hebrew grid runs from Sunday, right to left, and Nisan 5785 takes in the end of March and most of April. */
    @Test
    public void hebrewMonthSpansTwoCivilMonths() {
        MainActivity main = open(PESACH, R.id.nav_yearly);
        MonthView2 grid = page(main).calendarView;
        // The Hebrew grid's first logical cell is Sunday 30 March, the first of Nisan.
        assertEquals(day(LocalDate.of(2025, 3, 30)), grid.monthGrid.days[0].hebrew.absoluteDay);
        assertEquals(Arrays.asList("ר״ח ניסן", "30", "א"), drawn(page(main)).get(0));
        // getCellValues runs in screen order, so its first value is Saturday 5 April, the leftmost
        // cell of the right-to-left first row, while days and drawn cells start from Sunday.
        assertEquals(day(LocalDate.of(2025, 4, 5)), grid.getCellValues()[0]);
        int last = cellOf(grid, LocalDate.of(2025, 4, 28));
        // 28 April, the last day of Nisan, is the grid's last cell in the month; the cell after it
        // belongs to the next month.
        assertTrue(grid.monthGrid.isCellInMonth(last / 7, last % 7));
        assertFalse(grid.monthGrid.isCellInMonth((last + 1) / 7, (last + 1) % 7));
        assertEquals("ניסן ה-תשפה", header(main));
    }

    /** The week-start setting picks the civil grid's first column and leaves the Hebrew grid on Sunday. */
    @Test
    public void weekStartSettingPicksFirstColumn() {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        calendar.addEvent(calendar.addCalendar("Home"), "Seder guests", at(PESACH, 10), at(PESACH, 11), false);
        MainActivity main = open(PESACH, R.id.nav_yearly);
        String[] settings = {"1", "7"};
        LocalDate[] firsts = {LocalDate.of(2025, 3, 30), LocalDate.of(2025, 3, 29)};
        for (int i = 0; i < 2; i++) {
            // Setting "1" must put Sunday 30 March first and "7" Saturday 29 March.
            Prefs.sharedPrefs(main).edit().putString("preferences_week_starts", settings[i]).commit();
            // The committed value only reaches the pages after reloading, so the drawer switch
            // below builds its grid with the new week start.
            Prefs.reloadPreferences((HebDateApplication) main.getApplication());
            main.navigationView.getMenu().performIdentifierAction(R.id.nav_monthly, 0);
            TestDevice.idle();
            MonthView2 grid = page(main).calendarView;
            assertEquals(day(firsts[i]), grid.monthGrid.days[0].hebrew.absoluteDay);
            // Both column orders must still put the event on Pesach's cell.
            assertTrue(grid.cellDirty[cellOf(grid, PESACH)]);
            main.navigationView.getMenu().performIdentifierAction(R.id.nav_yearly, 0);
            TestDevice.idle();
            // Whatever the setting, the Hebrew page keeps Sunday 30 March first.
            assertEquals(day(LocalDate.of(2025, 3, 30)), page(main).calendarView.monthGrid.days[0].hebrew.absoluteDay);
        }
    }

    /** A vertical swipe turns the month, a horizontal one the year; the header follows. */
    @Test
    public void swipeMovesMonthAndYear() {
        MainActivity main = open(PESACH, R.id.nav_monthly);
        View pager = main.currentFragment.getView();
        // An upward drag down the middle, from 80% to 10% of the height, moves one month ahead: 13
        // April becomes 13 May.
        drag(pager, pager.getWidth() / 2, pager.getHeight() * 0.8f, pager.getWidth() / 2, pager.getHeight() * 0.1f);
        assertEquals(day(LocalDate.of(2025, 5, 13)), main.currentDay);
        assertEquals("May 2025", header(main));
        // A right-to-left drag across the middle moves one year ahead while keeping month and day.
        drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2, pager.getWidth() * 0.1f, pager.getHeight() / 2);
        assertEquals(day(LocalDate.of(2026, 5, 13)), main.currentDay);
        assertEquals("May 2026", header(main));
    }

    /** A tap selects the day; a tap on a day of the next or last month turns the page to it. */
    @Test
    public void tapSelectsDayAndHeaderFollows() {
        MainActivity main = open(PESACH, R.id.nav_monthly);
        touch(page(main), cellOf(page(main).calendarView, LocalDate.of(2025, 4, 22)), false);
        assertEquals(day(LocalDate.of(2025, 4, 22)), main.currentDay);
        // Cell 0 is 31 March, outside April, so the tap both selects it and turns the page to
        // March.
        touch(page(main), 0, false);
        assertEquals(day(LocalDate.of(2025, 3, 31)), main.currentDay);
        assertEquals("March 2025", header(main));
    }

    /** A long press opens the day's menu: New event asks the device calendar for an hour at noon; Day opens the day page. */
    @Test
    public void contextMenuOpensWhatMainJoinsItTo() {
        MainActivity main = open(PESACH, R.id.nav_monthly);
        LocalDate chosen = LocalDate.of(2025, 4, 16);
        // The long press opens the day menu; its New event row must start a calendar insert
        // beginning at noon on that day.
        touch(page(main), cellOf(page(main).calendarView, chosen), true);
        pickFromMenu(main.getString(R.string.menu_new_event));
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(at(chosen, 12), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        touch(page(main), cellOf(page(main).calendarView, chosen), true);
        // Day replaces the month page with a fragment reporting position 1 and the chosen day's
        // number as its count.
        pickFromMenu(main.getString(R.string.menu_day));
        assertEquals(1, ((ResultSource) main.currentFragment).getPosition());
        assertEquals(day(chosen), ((ResultSource) main.currentFragment).getCount());
    }

    /** Without calendar access the grid is drawn with its holidays but no events are read. */
    @Test
    public void withoutCalendarPermissionNoEventsAreRead() {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        calendar.addEvent(calendar.addCalendar("Home"), "Seder guests", at(PESACH, 10), at(PESACH, 11), false);
        MainActivity main = TestDevice.startMain(new Intent().putExtra("INTENT_LUNAR_DAY", day(PESACH)));
        // Access is denied after the app starts but before the month page opens, so the grid is
        // built without read permission.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_yearly, 0);
        TestDevice.idle();
        MonthView2 grid = page(main).calendarView;
        // Pesach's cell holds exactly three texts, the holiday and the two numbers, with no event
        // line, and the event list stays empty.
        assertEquals(Arrays.asList("פסח, יום א׳", "13", "טו"), drawn(page(main)).get(cellOf(grid, PESACH)));
        assertTrue(grid.events.isEmpty());
    }
}
