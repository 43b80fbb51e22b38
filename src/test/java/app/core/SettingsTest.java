/*
 * Robolectric tests for the settings activity reached from the main screen's drawer: which
 * preferences it lists, the About and changelog dialogs, a week-start choice reaching the month
 * grid, and a backup followed by a restore onto a wiped install. Helpers open the settings
 * activity from the intent the main screen starts, tap rows by identity in its list, and answer
 * dialogs; each helper idles afterwards so the next step sees the new dialog or state. Backup and
 * restore both go through a confirm dialog and then a document picker whose result the test feeds
 * in with a temporary file.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings screen opened from the drawer: its preferences, a setting reaching the view, About, backup and restore. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsTest {

    /** Picks Settings in the main screen's drawer and opens the screen it starts. */
    private static Prefs openSettings(MainActivity main) {
        // Picking Settings finishes the main screen and starts the settings activity, which is
        // then built from that started intent.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertTrue(main.isFinishing());
        Prefs prefs = Robolectric.buildActivity(Prefs.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        return prefs;
    }

    /** Taps the preference's row in the screen's list. */
    private static Dialog click(Prefs prefs, Preference preference) {
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by reference, so the preference must be an item of this list's
            // adapter; when it is not listed, the assertion error names it.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                TestDevice.idle();
                // Returns the latest dialog, which is the one the row opened as long as the tap
                // opens one.
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError(preference + " not listed");
    }

    /** The weekday (0 = Sunday) of the month grid's first column. */
    private static int firstColumn(MainActivity main) {
        // The first value of the middle page's grid is its top-left day, whose weekday is the
        // first column.
        MonthView page = (MonthView) ((CalendarFragment) main.currentFragment).pager.childViews[ShiftLayout.PageIndex.MIDDLE];
        return new DualCalendarDate(page.calendarView.getCellValues()[0]).hebrew.dayOfWeek;
    }

    /** Picks a choice in a list preference's dialog. */
    private static void choose(Dialog dialog, int index) {
        ((AlertDialog) dialog).getListView().performItemClick(null, index, index);
        TestDevice.idle();
    }

    private static void ok(Dialog dialog) {
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        TestDevice.idle();
    }

    /** The group's preference at index. */
    private static Preference in(Prefs prefs, String group, int index) {
        // Index is the position within the group, not within the screen's list.
        return ((PreferenceGroup) prefs.findPreference(group)).getPreference(index);
    }

    @Test
    public void settingsScreenListsPreferencesAndAbout() {
        Prefs prefs = openSettings(TestDevice.startMain(null));
        // Each key must resolve to a preference; the key is the failure message.
        for (String key : new String[] {"preferences_language", "preferences_week_starts", "preferences_home_tz", "preferences_theme",
                "group_month_view", "group_learning", "preferences_twentyfour_hour_zmanim"})
            assertNotNull(key, prefs.findPreference(key));
        // Monday is the default week start.
        assertEquals("Monday", prefs.findPreference("preferences_week_starts").getSummary().toString());
        assertTrue(((ListPreference) prefs.findPreference("preferences_home_tz")).getEntries().length > 100);
        // The version row and the About text both carry the build version.
        assertEquals("7.06", prefs.findPreference("build_version").getSummary());

        Dialog about = click(prefs, in(prefs, "group_about", 0));
        assertTrue(shadowOf((AlertDialog) about).getMessage().toString().startsWith("Hebrew Calendar 7.06"));
        ((AlertDialog) about).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestDevice.idle();
        TextView changelog = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(TextUtils.join("\n\n", prefs.getResources().getStringArray(R.array.changelog)), changelog.getText().toString());
    }

    @Test
    public void weekStartReachesTheMonthView() {
        MainActivity main = TestDevice.startMain(null);
        // 1 means Monday in the default grid; 0 after choosing Sunday.
        assertEquals(1, firstColumn(main));
        Prefs prefs = openSettings(main);
        choose(click(prefs, prefs.findPreference("preferences_week_starts")), 1);
        assertEquals("Sunday", prefs.findPreference("preferences_week_starts").getSummary().toString());
        // Going back from settings starts the main screen again, built here from that intent so
        // its grid is read with the new setting.
        prefs.onBackPressed();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        assertEquals(0, firstColumn(main));
    }

    /** Backup, a fresh install (settings, locations and device calendar gone), then restore; a file that is no backup is refused. */
    @Test
    public void backupThenRestoreBringsBackSettingLocationAndEvent() throws Exception {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        MainActivity main = TestDevice.startMain(null);
        // Creating the app's own calendar must succeed before the event can be filed under it.
        assertTrue(new CalendarCreator(main).createCalendar());
        calendar.addEvent(1, "Dentist", 1700000000000L, 1700003600000L, false); // the offline calendar is row 1
        // A location the restore must bring back after it is deleted below.
        LocationWriter.insertLocation(HebDateApplication.getDataCache().getWritableDatabase(), "Chile, Arica", 0, -18.5f, -70.3f,
                0, 0, 0, "America/Santiago", 18, false, 0, 0, 0, 0, 0, 0, 0);
        Prefs prefs = openSettings(main);
        choose(click(prefs, prefs.findPreference("preferences_week_starts")), 1);
        Prefs.setFloatPreference(prefs, "preferences_month_view_font_scale", 2f); // a whole-number float

        File backup = File.createTempFile("backup", ".hebdate");
        // Backup asks for confirmation, then starts a create-document request answered here with
        // the temp file's URI.
        ok(click(prefs, in(prefs, "group_backup", 0)));
        ShadowActivity.IntentForResult create = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        shadowOf(prefs).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        TestDevice.idle();
        assertTrue(backup.length() > 0);

        // Settings, the added location and the device calendar are removed, leaving the backup
        // file as the only copy.
        Prefs.sharedPrefs(prefs).edit().clear().commit();
        HebDateApplication.getDataCache().getWritableDatabase().delete("table_locations", "locations_name=?", new String[] {"Chile, Arica"});
        TestCalendarProvider device = TestCalendarProvider.install();

        // Running async tasks inline means the restore finishes, and its result dialog exists,
        // before the counts are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String[] counts = restore(prefs, backup).split("\n\n");
        assertEquals("Calendars:\n \tAdded: 1\n \tSkipped: 0\n \tFailed: 0", counts[0]);
        assertEquals("Events:\n \tAdded: 1\n \tSkipped: 0\n \tFailed: 0", counts[1]);
        // Only Arica is added; 28 locations are counted as skipped.
        assertEquals("Locations:\n \tAdded: 1\n \tSkipped: 28\n \tFailed: 0", counts[2]);
        assertEquals("Settings: \tDone", counts[3]);
        // Choosing Sunday stored "1", and the restore brings that value back.
        assertEquals("1", Prefs.sharedPrefs(prefs).getString("preferences_week_starts", null));
        assertEquals(2f, Prefs.getFloatPreference(prefs, "preferences_month_view_font_scale", 1f), 0f);
        assertEquals(1, DatabaseUtils.queryNumEntries(HebDateApplication.getDataCache().getReadableDatabase(), "table_locations",
                "locations_name=?", new String[] {"Chile, Arica"}));
        Cursor events = device.query(CalendarContract.Events.CONTENT_URI, new String[] {"title"}, null, null, null);
        assertTrue(events.moveToFirst());
        assertEquals("Dentist", events.getString(0));

        File junk = File.createTempFile("junk", ".hebdate");
        Files.write(junk.toPath(), "not a backup".getBytes());
        // A file with other content ends in the failure message rather than any counts.
        assertEquals(prefs.getString(R.string.restore_failure), restore(prefs, junk));
    }

    /** Restore, the file picked, the confirm accepted: the result dialog's text. */
    private static String restore(Prefs prefs, File file) {
        // Restore also asks for confirmation first, then starts an open-document request answered
        // with the given file.
        ok(click(prefs, in(prefs, "group_backup", 1)));
        ShadowActivity.IntentForResult open = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(prefs).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A second confirm dialog follows the pick, and accepting it runs the restore.
        ok(ShadowDialog.getLatestDialog());
        // The result is read from the app's own message view in the last dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }
}
