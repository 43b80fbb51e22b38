package app.core;

import static app.core.MonthViewTest.PESACH;
import static app.core.MonthViewTest.at;
import static app.core.MonthViewTest.day;
import static app.core.MonthViewTest.drag;
import static app.core.MonthViewTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;

import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The day and week pages (drawer items Day, Day view and Week): holidays, timed events, swipes, taps, time zone. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DayViewTest {

    static long seder;

    /** The first day of Pesach 5785 with two overlapping timed events. */
    static MainActivity openPesach(int item) {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        long home = calendar.addCalendar("Home");
        seder = calendar.addEvent(home, "Seder guests", at(PESACH, 10), at(PESACH, 11), false);
        calendar.addEvent(home, "Walk", at(PESACH, 10) + 1800000, at(PESACH, 12), false);
        return open(PESACH, item);
    }

    static CalendarView view(MainActivity main) {
        CalendarView view = (CalendarView) main.currentFragment.getView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    static CalendarEvent event(CalendarView view, String title) {
        for (CalendarEvent event : view.allEvents) if (title.equals(event.title)) return event;
        return null;
    }

    static void tap(CalendarView view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestDevice.idle();
    }

    /** Day and Day view show the holiday in the all-day strip and the two events side by side at their hours. */
    @Test
    public void dayShowsHolidayAndTimedEventsByTime() {
        MainActivity main = openPesach(R.id.nav_day);
        for (int item : new int[] {R.id.nav_day, R.id.nav_weeks}) {
            main.navigationView.getMenu().performIdentifierAction(item, 0);
            TestDevice.idle();
            CalendarView view = view(main);
            assertEquals(item == R.id.nav_day ? 1 : 2, ((ResultSource) main.currentFragment).getPosition());
            assertEquals(day(PESACH), view.startDay - 347997);
            assertEquals(1, view.visibleEvents.size());
            assertEquals("פסח, יום א׳", view.visibleEvents.get(0).title);
            CalendarEvent seder = event(view, "Seder guests");
            CalendarEvent walk = event(view, "Walk");
            float hour = seder.bottom - seder.top;
            assertEquals(10 * hour, seder.top, 1);
            assertEquals(10.5f * hour, walk.top, 1);
            assertEquals(12 * hour, walk.bottom, 1);
            assertTrue(seder.right <= walk.left);
        }
    }

    /** Week shows the seven days from the week start (Monday) with each day's holiday. */
    @Test
    public void weekShowsSevenDaysFromWeekStart() {
        MainActivity main = openPesach(R.id.nav_zmanim);
        CalendarView view = view(main);
        assertEquals(7, view.dayCount);
        assertEquals(day(LocalDate.of(2025, 4, 7)), view.startDay - 347997);
        assertEquals(day(PESACH), ((ResultSource) main.currentFragment).getCount());
        String[] holidays = new String[7];
        for (CalendarEvent holiday : view.visibleEvents) holidays[holiday.startDay - view.startDay] = holiday.title;
        assertEquals("[null, null, null, ת׳ בכורות, null, ער\"פ שבה\"ג, פסח]", java.util.Arrays.toString(holidays));
        assertTrue(event(view, "Walk").left > view.getWidth() * 6 / 7);
    }

    /** A swipe moves the day, and the header and the holiday follow; without the delegate the keys stay off. */
    @Test
    public void swipeMovesTheDay() {
        MainActivity main = openPesach(R.id.nav_day);
        CalendarView view = view(main);
        drag(view, view.getWidth() * 0.9f, view.getHeight() / 2, view.getWidth() * 0.1f, view.getHeight() / 2);
        assertEquals(day(PESACH.plusDays(1)), main.currentDay);
        assertTrue(((TextView) main.findViewById(R.id.center_line_2)).getText().toString().contains("Apr 14"));
        assertEquals("פסח, יום ב׳", view(main).visibleEvents.get(0).title);
        drag(view, view.getWidth() * 0.1f, view.getHeight() / 2, view.getWidth() * 0.9f, view.getHeight() / 2);
        assertEquals(day(PESACH), main.currentDay);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(day(PESACH), view.getSelectedDay());
    }

    /** A tap on an event opens it in the device calendar; a tap on the holiday opens nothing. */
    @Test
    public void tapOnEventOpensIt() {
        MainActivity main = openPesach(R.id.nav_day);
        CalendarView view = view(main);
        CalendarEvent holiday = view.visibleEvents.get(0);
        tap(view, (holiday.left + holiday.right) / 2, (holiday.top + holiday.bottom) / 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Hours scrolled to the top: the hour grid starts right under the one-row all-day strip.
        view.setGridScroll(0);
        CalendarEvent event = event(view, "Seder guests");
        tap(view, (event.left + event.right) / 2, holiday.bottom + (event.top + event.bottom) / 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, seder), open.getData());
        assertEquals(at(PESACH, 10), open.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    /** The device's zone changes while the day is shown; the calendar provider reports it as a change of its events. */
    @Test
    public void timeZoneChangeRedrawsInNewZone() {
        MainActivity main = openPesach(R.id.nav_day);
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            main.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            main.getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
            TestDevice.idle();
            CalendarView view = view(main);
            assertEquals("Asia/Tokyo", view.timezoneSwitcher.timezone);
            assertEquals("Asia/Tokyo", view.time.timezone);
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
