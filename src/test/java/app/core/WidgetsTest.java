/*
 * Robolectric tests that bind widgets through the shadowed AppWidgetManager and configure them on
 * their screen. What each widget shows is compared pixel by pixel with bitmaps redrawn by
 * WidgetProvider's own drawing helpers. Before each test the app is started and clock picks a
 * default zone in which it is 10:00 on day D. Moving the clock to D+1 00:30 and then sending the
 * date-change broadcast or firing the midnight alarm queues DateChangeReceiver work, which
 * runQueuedWork runs. Afterwards the widget views and bar notification 2 are read back. Settings
 * change through the Prefs activity, as a user changes them.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.R;
import com.nortetec.hebdate.TodaysDateProvider;
import com.nortetec.hebdate.TodaysDateSmallProvider;
import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;
import com.nortetec.hebdate.appwidget.IconWidgetProvider;
import com.nortetec.hebdate.appwidget.MonthWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The home-screen widgets, added as a launcher adds them (bound in AppWidgetManager, updated by the
 * APPWIDGET_UPDATE broadcast, then configured on their configuration screen), their refresh by the
 * date-change broadcast and the midnight alarm, and the Hebrew-date bar. The JVM clock that the
 * code reads (Calendar.getInstance) can't be set, so "the day" is today, and the device's zone
 * sets the hour (10:00, before dusk) and moves the clock on to the next day.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WidgetsTest {
    /**
     * Read when the class loads, before any test moves the default zone, and put back after each
     * test.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /** Day D's midnight in UTC minutes, so that zones within GMT-23:59..+23:59 can show D 10:00 and D+1 00:30. */
    private static final long DAY = Math.floorDiv(System.currentTimeMillis() / 60000 - 480, 1440) * 1440;
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void start() {
        // Every test starts from the app, a widget manager and a device clock at 10:00 on day D,
        // before dusk.
        app = TestDevice.start();
        widgets = AppWidgetManager.getInstance(app);
        clock(600);
    }

    @After
    public void resetZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Puts the device in the zone whose clock reads the given minutes after day D's midnight. */
    private static void clock(int minutes) {
        // offset is what the zone adds to UTC. DAY is the UTC midnight at or before now minus 8
        // hours, so now lies 8 to 32 hours after DAY, and 10:00 (-1320..+120) and 24:30
        // (-450..+990) stay within ±23:59. Example at 03:00 UTC on day X: DAY is X-1's midnight,
        // now is 1620 minutes past it, and clock(600) gives -1020, so GMT-17:00, where it is 10:00
        // on X-1.
        int offset = (int) (DAY + minutes - System.currentTimeMillis() / 60000);
        // Locale.US keeps the digits ASCII in any default locale, so the id parses as a custom GMT
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private static DualCalendarDate today() {
        // Today comes from the system clock in the current default zone, so clock decides which
        // day it is.
        return new DualCalendarDate(DualCalendarDate.millisToDayLocal(System.currentTimeMillis()));
    }

    /** Binds a widget of the provider at the given size in dp and lets the system's update reach it; returns its configuration screen. */
    private HebDateAppWidgetConfigure add(Class<?> provider, int id, int w, int h) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // The provider is registered as installed and binding is allowed, so
        // bindAppWidgetIdIfAllowed succeeds without a permission prompt.
        shadowOf(widgets).addInstalledProvider(info);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        Bundle size = new Bundle();
        // Minimum and maximum are equal, so the provider sees one fixed size in dp.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        assertTrue(widgets.bindAppWidgetIdIfAllowed(id, info.provider, size));
        // The update broadcast goes only to this provider and only for this id, as happens after a
        // launcher binds a widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Idling lets the update, and the event loading it starts, finish before the configuration
        // screen opens.
        TestDevice.idle();
        return configure(id);
    }

    private static HebDateAppWidgetConfigure configure(int id) {
        // The screen is launched with the widget id extra, as a launcher launches it; the same
        // call reopens a widget that is already configured.
        return Robolectric.buildActivity(HebDateAppWidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** Clicks OK on the configuration screen and returns the widget's view. */
    private View ok(HebDateAppWidgetConfigure screen) {
        screen.findViewById(R.id.buttonOK).performClick();
        // getViewFor gives the views last pushed for the id, so this is what the OK click drew.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(widgets).getViewFor(screen.appWidgetId);
    }

    private static Bitmap shown(View widget, int id) {
        // Widget text is shown as bitmaps in ImageViews, which is why the assertions compare
        // bitmaps.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    private Typeface font(String name) {
        return Typeface.createFromAsset(app.getAssets(), "fonts/" + name + ".ttf");
    }

    private int px(int dimen) {
        return app.getResources().getDimensionPixelSize(dimen);
    }

    /** The 6x1 widget's Hebrew and civil day numbers of the day, in the theme's colour. */
    private void assertTodayWidgetShows(View widget, DualCalendarDate day, String theme) {
        // The expected bitmaps are redrawn at four fifths of the primary text size (integer
        // division: 50 px gives 40) and compared with sameAs.
        int size = px(R.dimen.today_widget_6x1_primary_text_size) * 4 / 5;
        int color = ColorTheme.fromName(theme).argbColor;
        // The Hebrew day of month is zero-based, hence the +1; the civil number comes from
        // Calendar in the default zone, so it follows clock.
        assertTrue(shown(widget, R.id.day_of_month).sameAs(WidgetProvider.createFittedTextBitmap(
                FontUtil.toHebrewString(day.hebrew.dayOfMonth + 1, false, false), size, font("david-bold"), color)));
        assertTrue(shown(widget, R.id.secondary_day_of_month).sameAs(WidgetProvider.createFittedTextBitmap(
                Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), size, font("david-bold"), color)));
    }

    /** The 6x1 widget's bottom lines: the day's events, then the given learning line. */
    private void assertLinesShown(View widget, DualCalendarDate day, String learning) {
        ArrayList<String> lines = new ArrayList<>();
        // The expected lines are the day's events from HebrewDateInfo under the current Israel and
        // secular-holiday settings, with the learning line added last.
        new HebrewDateInfo(app, day, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays(), true).collectEvents(lines, true, 2, true);
        lines.add(learning);
        // Black text at 0.8 of the learning size; any change in order, font or wording changes the
        // pixels.
        assertTrue(shown(widget, R.id.bottom_area).sameAs(WidgetProvider.createTextLinesBitmap(lines.toArray(new String[0]),
                font("roboto-regular"), px(R.dimen.today_widget_limud_size) * 0.8f, 0xff000000, 9999)));
    }

    private static String dafYomi(DualCalendarDate day) {
        // Label and text are joined by a colon and two spaces.
        return HebrewMonthCycleDecoder.label(false) + ":  " + HebrewMonthCycleDecoder.decode(day).text;
    }

    @Test
    public void todayWidgetsShowTodaysDatesAndTheLearningLine() {
        DualCalendarDate day = today();
        // Each widget gets its own id; sizes are in dp, 390x40 for the wide widget and 250x40 for
        // the small one.
        View wide = ok(add(TodaysDateProvider.class, 11, 390, 40));
        assertTodayWidgetShows(wide, day, "red");
        assertLinesShown(wide, day, dafYomi(day));

        View small = ok(add(TodaysDateSmallProvider.class, 12, 250, 40));
        assertTrue(shown(small, R.id.day_of_month_small).sameAs(WidgetProvider.createTextBitmap(
                FontUtil.toHebrewString(day.hebrew.dayOfMonth + 1, false, false), font("david-bold"),
                px(R.dimen.today_widget_4x1_primary_text_size), ColorTheme.fromName("red").argbColor, false, true, 999999)));

        // For the icon widget only the presence of drawn content is checked.
        Bitmap icon = shown(ok(add(IconWidgetProvider.class, 13, 80, 80)), R.id.id);
        int drawn = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                // The top byte is the alpha channel, and >>> keeps it unsigned, so every pixel
                // that is not fully transparent counts.
                drawn += icon.getPixel(x, y) >>> 24 > 0 ? 1 : 0;
            }
        }
        assertTrue(drawn > 10);
    }

    @Test
    public void monthWidgetCellsAreTheMonthsDaysAndOpenTheTappedDay() {
        // Forty-two cells: six weeks of seven days.
        View month = ok(add(MonthWidgetProvider.class, 14, 250, 250));
        int[] days = new int[42];
        Intent tapped = null;
        for (int i = 0; i < 42; i++) {
            // Cell ids are looked up by name, from calendarWeekDayCell0 to calendarWeekDayCell41.
            month.findViewById(app.getResources().getIdentifier("calendarWeekDayCell" + i, "id", app.getPackageName())).performClick();
            // Each click starts one activity, and getNextStartedActivity consumes it, so the next
            // pass reads the next click's intent.
            tapped = shadowOf(app).getNextStartedActivity();
            assertEquals(3, tapped.getIntExtra("Intent_Action_Code", 0));
            days[i] = tapped.getIntExtra("INTENT_LUNAR_DAY", 0);
        }
        // Once sorted, a span of 41 across 42 distinct values means 42 consecutive days, and today
        // must be among them.
        Arrays.sort(days);
        assertEquals(41, days[41] - days[0]);
        assertEquals(42, Arrays.stream(days).distinct().count());
        assertTrue(Arrays.binarySearch(days, today().hebrew.absoluteDay) >= 0);

        // The last tapped intent's extras start the main screen, which must open on that day.
        MainActivity main = TestDevice.startMain(new Intent().putExtras(tapped));
        assertEquals(tapped.getIntExtra("INTENT_LUNAR_DAY", 0), main.currentDay);
    }

    @Test
    public void configurationIsSavedAndApplied() {
        HebDateAppWidgetConfigure screen = add(TodaysDateProvider.class, 21, 390, 40);
        // Position 5 is the theme read back as blue below.
        screen.colorSpinner.setSelection(5);
        // The check boxes are found by tags equal to their settings keys.
        View limudim = screen.findViewById(R.id.limudimTableParent);
        ((CheckBox) limudim.findViewWithTag("preferences_learning_show_dafyomi")).setChecked(false);
        ((CheckBox) limudim.findViewWithTag("preferences_learning_show_yerushalmi")).setChecked(true);
        View widget = ok(screen);
        // The result intent must carry the widget id.
        assertEquals(21, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        DualCalendarDate day = today();
        assertTodayWidgetShows(widget, day, "blue");
        // With dafyomi off and yerushalmi on, the widget's last line comes from
        // HalfMonthCycleDecoder.
        assertLinesShown(widget, day, HalfMonthCycleDecoder.label(false) + ":  " + HalfMonthCycleDecoder.decode(day).text);
        // Reopening the screen for id 21 loads the saved choices.
        HebDateAppWidgetConfigure again = configure(21);
        assertEquals("blue", ((ColorTheme) again.colorSpinner.getSelectedItem()).name);
        assertFalse(((CheckBox) again.findViewById(R.id.limudimTableParent).findViewWithTag("preferences_learning_show_dafyomi")).isChecked());

        // Without a widget id the screen closes at once, cancelled.
        HebDateAppWidgetConfigure none = Robolectric.buildActivity(HebDateAppWidgetConfigure.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    /** Runs the work that the broadcast receiver queued for DateChangeReceiver, as JobScheduler would. */
    private void runQueuedWork(String action) {
        // Idling delivers the broadcast, and its receiver must queue job 1300 for
        // DateChangeReceiver.
        TestDevice.idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(DateChangeReceiver.class.getName(), jobs.getPendingJob(1300).getService().getClassName());
        // The queued job is cancelled and its work runs here on the test thread with the same
        // action.
        jobs.cancelAll();
        Robolectric.buildService(DateChangeReceiver.class).create().get().onHandleWork(new Intent(action));
    }

    private Notification bar() {
        // The bar is notification id 2; the result is null when the bar is not posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    private String barText(Notification bar, int id) {
        // The RemoteViews are inflated so the text they set can be read.
        return ((TextView) bar.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    @Test
    public void dateChangeAndMidnightAlarmRedrawWidgetsAndBarForTheNewDay() {
        ok(add(TodaysDateProvider.class, 31, 390, 40));
        DualCalendarDate day = today();
        // The clock moves to 00:30 on D+1, past midnight, so the Hebrew day must move on by one.
        clock(1440 + 30);
        DualCalendarDate next = today();
        assertEquals(day.hebrew.absoluteDay + 1, next.hebrew.absoluteDay);

        // The broadcast reaches the app's receiver, which queues the work that runQueuedWork then
        // runs.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        runQueuedWork(Intent.ACTION_DATE_CHANGED);
        assertTodayWidgetShows(shadowOf(widgets).getViewFor(31), next, "red");
        assertLinesShown(shadowOf(widgets).getViewFor(31), next, dafYomi(next));
        assertEquals(DateFormatter.formatDate(next, true), barText(bar(), R.id.bar_hebdate));

        // The midnight alarm is set for the next midnight; fired (here after the clock went back
        // to day D), it redraws for the clock's day.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm midnight = null;
        // The loop keeps the last scheduled alarm whose intent carries the midnight action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.nortetec.hebdate.intent.broadcast.MIDNIGHT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                midnight = alarm;
            }
        }
        // Expected trigger: the first local midnight after the clock's now (D+1 00:30), which is
        // D+2 00:00. Comparing whole minutes drops seconds and milliseconds.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        assertEquals(at.getTimeInMillis() / 60000, midnight.triggerAtTime / 60000);
        // The clock goes back to 10:00 on D before the alarm fires, so the redraw must show day D.
        clock(600);
        alarms.fireAlarm(midnight);
        runQueuedWork("com.nortetec.hebdate.intent.broadcast.MIDNIGHT");
        assertTodayWidgetShows(shadowOf(widgets).getViewFor(31), day, "red");
        assertEquals(DateFormatter.formatDate(day, true), barText(bar(), R.id.bar_hebdate));
    }

    /** Opens Settings, sets the check box preference and leaves with back, as the user does. */
    private void setInSettings(String key, boolean on) {
        // Prefs is also the settings activity, and the check box is set on its preference
        // directly.
        Prefs settings = Robolectric.buildActivity(Prefs.class).setup().get();
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
        // Going back and then idling lets whatever the change sets off run before the test reads
        // the bar.
        settings.onBackPressed();
        TestDevice.idle();
    }

    @Test
    public void barShowsTheDayDirectlyOrThroughBarServiceAndGoesWhenSwitchedOff() {
        setInSettings("preferences_show_hebdatebar", true);
        Notification bar = bar();
        DualCalendarDate day = today();
        assertEquals(DateFormatter.formatDate(day, true), barText(bar, R.id.bar_hebdate));
        // The civil line is now's date in the default locale's format.
        assertEquals(java.text.DateFormat.getDateInstance().format(new Date()), barText(bar, R.id.bar_gregdate));
        ArrayList<String> events = new ArrayList<>();
        // The bar's events are collected with the bar's own dusk setting, and each must appear in
        // the events line.
        new HebrewDateInfo(app, day, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays(), true).collectEvents(events, Prefs.isHebdatebarDusk(), 2, true);
        for (String event : events) {
            assertTrue(barText(bar, R.id.bar_events).contains(event));
        }
        // The bar must be ongoing and must never time out.
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, bar.getTimeoutAfter());

        // In service mode the app starts BarService; the test builds the service from that intent
        // and runs one start command.
        setInSettings("preferences_hebdatebar_show_as_service", true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BarService.class.getName(), started.getComponent().getClassName());
        BarService service = Robolectric.buildService(BarService.class, started).create().startCommand(0, 1).get();
        assertEquals(DateFormatter.formatDate(day, true), barText(shadowOf(service).getLastForegroundNotification(), R.id.bar_hebdate));

        setInSettings("preferences_show_hebdatebar", false);
        // Switching the bar off removes notification 2 and stops BarService.
        assertNull(bar());
        assertEquals(BarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
