/*
 * Tests that start the app through TestDevice.start and then check the locations database and the
 * settings store. Every test makes that call first. The tests then reach the data through static
 * accessors: HebDateApplication.getDataCache for the database and Prefs for settings, which are
 * changed and then reloaded before they are read. Days are passed to DualCalendarDate as 2092591
 * plus the epoch day, the numbering that hebrewDateMovesOnAtDusk compares with absoluteDay. Only
 * that dusk test moves the JVM's default zone, and the @After method puts it back.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The stores the screens read, as the app's start leaves them: the locations database (hebdate.db)
 * and the settings store (Prefs), with what rests on them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StoreTest {
    /**
     * Read when the test instance is built, before the test body can move the default zone, so
     * restoreDeviceZone puts back the zone the JVM started with.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void locationDatabaseSeedsCitiesAndKeepsASavedRow() {
        TestDevice.start();
        SQLiteDatabase db = HebDateApplication.getDataCache().getWritableDatabase();
        // A newly started app seeds the locations table with 28 rows; the count breaks if a seed
        // row is added or dropped.
        assertEquals(28, DatabaseUtils.queryNumEntries(db, "table_locations"));
        // An English device starts at New York.
        assertEquals(Prefs.getDefaultLocation(), Prefs.getLastLocation());
        // The last location id is read back through the loader the screens use, so the seeded New
        // York row is checked field by field.
        Location2 home = LocationWriter.loadLocation(Prefs.getLastLocation());
        assertEquals("US, NY, New York", home.locationName);
        assertEquals("America/New_York", home.timeZone);
        assertEquals(40.76f, home.latitude, 1e-4f);
        assertEquals(-73.98f, home.longitude, 1e-4f);

        // Each field gets a distinct value (300 and 310 for elevation and east horizon, 2/4/5/2
        // and 0/6/9 for the DST rule), so a column stored in the wrong place shows up in the
        // assertions below; the returned int is the new row's id.
        int id = LocationWriter.insertLocation(db, "Israel, Beit Shemesh", 1, 31.75f, 34.99f, 300, 310, 0,
                "Asia/Jerusalem", 30, false, 2, 4, 5, 2, 0, 6, 9);
        Location2 saved = LocationWriter.loadLocation(id);
        assertEquals("Israel, Beit Shemesh", saved.locationName);
        assertEquals(1, saved.locationType);
        // A delta of zero: the float coordinates must come back exactly as written.
        assertEquals(31.75f, saved.latitude, 0);
        assertEquals(34.99f, saved.longitude, 0);
        assertEquals(300, saved.elevationMeters, 0);
        assertEquals(310, saved.elevationHorizonEast, 0);
        assertEquals(0, saved.elevationHorizonWest, 0);
        assertEquals("Asia/Jerusalem", saved.timeZone);
        assertEquals(30, saved.candleLightingTime);
        assertFalse(saved.candleLightingElevation);
        assertEquals(2, saved.dstType);
        assertEquals(4, saved.dstStartWhich);
        assertEquals(5, saved.dstStartDay);
        assertEquals(2, saved.dstStartMonth);
        assertEquals(0, saved.dstEndWhich);
        assertEquals(6, saved.dstEndDay);
        assertEquals(9, saved.dstEndMonth);
    }

    @Test
    public void upgradeFromVersionFourRenamesOldZones() {
        Application app = TestDevice.start();
        // The app's cached helper is closed before the file is deleted, so no open connection
        // keeps using the database this test replaces.
        HebDateApplication.getDataCache().close();
        app.deleteDatabase("hebdate.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("hebdate.db"), null);
        // Only five columns, the schema this test treats as version 4; the upgrade has to cope
        // with every later column being absent.
        old.execSQL("CREATE TABLE table_locations (_id INTEGER PRIMARY KEY, locations_name TEXT COLLATE NOCASE,"
                + " locations_latitude REAL, locations_longitude REAL, locations_time_zone STRING)");
        String insert = "INSERT INTO table_locations VALUES (?, ?, ?, ?, ?)";
        old.execSQL(insert, new Object[] {1, "Israel, Jerusalem", 31.78, 35.22, "Israel"});
        old.execSQL(insert, new Object[] {2, "Canada, Montreal", 45.5, -73.58, "America/Montreal"});
        old.execSQL(insert, new Object[] {3, "US, NY, New York", 40.76, -73.98, "America/New_York"});
        // Stamping version 4 makes the next open through LocationDbHelper run its upgrade from 4
        // to the current version.
        old.setVersion(4);
        old.close();

        // A new helper, not the cached one, so the upgrade runs on the file written above.
        SQLiteDatabase db = new LocationDbHelper(app).getReadableDatabase();
        // Ordered by _id so the rows line up with the expected array: Israel becomes
        // Asia/Jerusalem, America/Montreal becomes America/Toronto, and America/New_York is kept.
        Cursor zones = db.rawQuery("SELECT locations_time_zone FROM table_locations ORDER BY _id", null);
        String[] expected = {"Asia/Jerusalem", "America/Toronto", "America/New_York"};
        for (String zone : expected) {
            assertTrue(zones.moveToNext());
            assertEquals(zone, zones.getString(0));
        }
        zones.close();
    }

    @Test
    public void settingsReachTheDayTextsAndPersist() {
        HebDateApplication app = (HebDateApplication) TestDevice.start();
        // 23 Tishrei 5784 (8 October 2023) is Simchat Torah abroad and a weekday in Israel.
        DualCalendarDate simchatTorah = new DualCalendarDate(2092591 + (int) LocalDate.of(2023, 10, 8).toEpochDay());
        // English names keep the expected text plain; with the Israel calendar on, this day has no
        // event text.
        Prefs.sharedPrefs(app).edit().putBoolean("preferences_show_names_in_hebrew", false)
                .putBoolean("preferences_holiday_israel", true).commit();
        // Each committed change is followed by reloadPreferences before anything reads it, and the
        // assertions rely on that order.
        Prefs.reloadPreferences(app);
        assertEquals("", new HebrewDateFormatter(app, simchatTorah).eventText);
        Prefs.sharedPrefs(app).edit().putBoolean("preferences_holiday_israel", false).commit();
        Prefs.reloadPreferences(app);
        // Abroad the same day names the holiday, so the Israel flag alone selects between the two
        // texts.
        assertEquals("Simchat Torah", new HebrewDateFormatter(app, simchatTorah).eventText);

        // A value the app stores itself outlives a reload.
        int last = Prefs.getLastLocation();
        // Any value other than the current one works; the reload must return it, so it reached the
        // store.
        Prefs.setLastLocation(app, last + 3);
        Prefs.reloadPreferences(app);
        assertEquals(last + 3, Prefs.getLastLocation());
    }

    @Test
    public void monthGridsBeginOnTheWeekDayTheSettingsChoose() {
        HebDateApplication app = (HebDateApplication) TestDevice.start();
        // 1 December 2026 is a Tuesday; 1 Kislev 5787 (11 November 2026) a Wednesday.
        DualCalendarDate december = new DualCalendarDate(2092591 + (int) LocalDate.of(2026, 12, 1).toEpochDay());
        DualCalendarDate kislev = new DualCalendarDate(2092591 + (int) LocalDate.of(2026, 11, 11).toEpochDay());
        String[] settings = {"7", "1", "2"};  // Saturday, Sunday, Monday
        // Expected column of 1 December for each setting: counting from Saturday, Tuesday is
        // column 3 (Sat, Sun, Mon, Tue), from Sunday it is 2, and from Monday it is 1. It is the
        // first of the month, so its row is 0 in every case.
        int[] columns = {3, 2, 1};
        for (int i = 0; i < settings.length; i++) {
            // Each pass commits the week-start setting and reloads before building the grids; 1
            // Kislev, a Wednesday, must still sit in column 3 under every setting.
            Prefs.sharedPrefs(app).edit().putString("preferences_week_starts", settings[i]).commit();
            Prefs.reloadPreferences(app);
            CalendarGrid civil = new CalendarGrid(december, false);
            // The setting value is the assertion message, so a failure names the week start that
            // broke.
            assertEquals(settings[i], 0, civil.rowIndex);
            assertEquals(settings[i], columns[i], civil.colIndex);
            // Hebrew month grids always begin on Sunday.
            assertEquals(settings[i], 3, new CalendarGrid(kislev, true).colIndex);
        }
    }

    /** The device clock reads hour:30 today when the device zone is this one. */
    private static TimeZone zoneWhereItIs(int hour) {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // Example for hour 6 at 14:10 UTC: 390 - 840 - 10 + 2160 = 1700, then 1700 % 1440 = 260,
        // then 260 - 720 = -460, which gives GMT-07:40, where it is 06:30. Adding 36 hours keeps
        // the left side positive for %, and taking 12 hours off afterwards puts the offset in
        // -12:00..+11:59.
        int minutes = (hour * 60 + 30 - utc.getHour() * 60 - utc.getMinute() + 36 * 60) % (24 * 60) - 12 * 60;
        // Sign and magnitude are formatted separately, giving custom ids such as GMT-07:40 that
        // TimeZone.getTimeZone accepts.
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
    }

    @Test
    public void hebrewDateMovesOnAtDusk() {
        TestDevice.start();
        // The widgets and the bar read the day at the last location (New York), whose dusk falls
        // between 17:00 and 21:15.
        for (int hour : new int[] {6, 23}) {
            // 06:30 falls before New York's dusk and 23:30 after it, whatever today's date is.
            TimeZone.setDefault(zoneWhereItIs(hour));
            // Today's day number in the zone just set, computed the same way as in the tests
            // above.
            int today = 2092591 + (int) ZonedDateTime.now(TimeZone.getDefault().toZoneId()).toLocalDate().toEpochDay();
            WidgetProvider.CalendarState state = WidgetProvider.buildState(true);
            // changed must be set only on the 23:30 pass, the one where the Hebrew day is already
            // tomorrow's.
            assertEquals(hour == 23, state.changed);
            // After dusk the Hebrew absolute day is today plus one; before dusk it equals today.
            assertEquals(hour == 23 ? today + 1 : today, state.hebDate.hebrew.absoluteDay);
            // Only the Hebrew date moves on; the civil date stays today's (its day is zero-based).
            assertEquals(ZonedDateTime.now(TimeZone.getDefault().toZoneId()).getDayOfMonth() - 1, state.hebDate.gregorian.day);
        }
    }
}
