/*
 * Creates and migrates the SQLite store of saved locations, and seeds it on first creation with a
 * fixed list of cities whose names are in Hebrew or English depending on
 * HebDateApplication.isHebrew(). Building the helper opens and then closes a writable database
 * straight away, so SQLiteOpenHelper runs onCreate for a new file, or onUpgrade for an older
 * version, at that moment rather than on first use. onCreate builds the whole current schema and
 * stores the ID of New York or Tel Aviv through Prefs as both the last and the default location.
 * onUpgrade applies stepwise migrations to version 4 and then 5, adding elevation and horizon
 * columns and normalizing time-zone IDs with TimeZoneAdapter2 from stored coordinates.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The schema version given to the superclass and the blocks in onUpgrade must move together: each
 * step from 4 upward has its own block there, and onCreate must produce the same columns that the
 * last step leaves behind.
 */
public final class LocationDbHelper extends SQLiteOpenHelper {
    private Context context;

    public LocationDbHelper(Context context) {
        // On a fresh install SQLiteOpenHelper calls only onCreate, which already builds every
        // version-5 column. On an older file it calls onUpgrade with the stored version as
        // oldVersion. The null factory means the default cursor factory is used.
        super(context, "hebdate.db", null, 5);

        // This must be assigned before the database is opened below, because onCreate reads it for
        // Prefs and onUpgrade reads it for TimeZoneAdapter2, and both can run inside that call.
        this.context = context;

        // Opening for writing forces creation or migration now, inside the constructor, so a file
        // that cannot be opened or migrated fails here with an exception. The handle is closed at
        // once, and later getWritableDatabase or getReadableDatabase calls on this helper reopen
        // it.
        SQLiteDatabase db = getWritableDatabase();
        db.close();
    }

    /**
     * Runs only when the file does not yet exist. It runs inside the transaction SQLiteOpenHelper
     * opens around it, so an exception from any statement or insert leaves no partial table and no
     * recorded version.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The name column uses NOCASE collation, so equality tests and sorting on locations_name
        // ignore ASCII letter case. For example, the name match in onUpgrade would also hit
        // 'israel, jerusalem'.
        db.execSQL("CREATE TABLE table_locations" +
                " (_id INTEGER PRIMARY KEY," +
                "locations_name TEXT COLLATE NOCASE," +
                "locations_type INTEGER," +
                "locations_latitude REAL," +
                "locations_longitude REAL," +
                "locations_elevation REAL," +
                "locations_horizon_east REAL," +
                "locations_horizon_west REAL," +
                "locations_time_zone STRING," +
                "locations_candle_lighting INTEGER," +
                "locations_candle_lighting_elevation INTEGER," +
                "locations_dst_type INTEGER," +
                "locations_start_which INTEGER," +
                "locations_start_day INTEGER," +
                "locations_start_month INTEGER," +
                "locations_end_which INTEGER," +
                "locations_end_day INTEGER," +
                "locations_end_month INTEGER," +
                "locations_reserved_string TEXT," +
                "locations_reserved_integer INTEGER," +
                "locations_reserved_real REAL);");

        // The index is built over the NOCASE name column, so lookups by name can use it with the
        // same case-insensitive comparison as the column.
        db.execSQL("CREATE INDEX location_index ON table_locations" +
                "(locations_name);");

        // Read once and used twice: it picks the language of every seeded name and which seeded
        // city becomes the default location below.
        boolean isRightToLeft = HebDateApplication.isHebrew();

        // The values after db appear in the same order as the table's columns from locations_name
        // through locations_end_month: name, type, latitude, longitude, elevation, horizon east,
        // horizon west, time zone, candle lighting, the candle-lighting-elevation flag, then seven
        // DST fields. Jerusalem below shows this, since its 786, 786, 0 match the elevation and
        // horizons onUpgrade sets for it.
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, קליפורניה, לוס אנג'לס" : "US, CA, Los Angeles",
                0,
                34.050f,
                -118.250f,
                124,
                124,
                124,
                "America/Los_Angeles",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, אילינוי, שיקגו" : "US, IL, Chicago",
                0,
                41.883f,
                -87.633f,
                190,
                190,
                190,
                "America/Chicago",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "קנדה, מונטריאול" : "Canada, Montreal",
                0,
                45.517f,
                -73.567f,
                52,
                52,
                52,
                "America/Toronto",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "קנדה, טורונטו" : "Canada, Toronto",
                0,
                43.650f,
                -79.383f,
                107,
                107,
                107,
                "America/Toronto",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, מרילנד, בולטימור" : "US, MD, Baltimore",
                0,
                39.283f,
                -76.617f,
                16,
                16,
                16,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, ניו ג'רזי, לייקווד" : "US, NJ, Lakewood",
                0,
                40.096f,
                -74.222f,
                23,
                23,
                23,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, ניו ג'רזי, טינק" : "US, NJ, Teaneck",
                0,
                40.883f,
                -74.017f,
                48,
                48,
                48,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, ניו יורק, ברוקלין" : "US, NY, Brooklyn",
                0,
                40.635f,
                -73.990f,
                20,
                20,
                20,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        // The returned row ID is kept because New York becomes the last and default location when
        // the interface is not Hebrew.
        int dst_New_York_id = LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, ניו יורק, ניו יורק" : "US, NY, New York",
                0,
                40.760f,
                -73.980f,
                21,
                21,
                21,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, ניו יורק, וודבורן" : "US, NY, Woodbourne",
                0,
                41.767f,
                -74.583f,
                392,
                392,
                392,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ארה\"ב, אוהיו, קליבלנד" : "US, OH, Cleveland",
                0,
                41.500f,
                -81.683f,
                212,
                212,
                212,
                "America/New_York",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "בריטניה, גייטסהד" : "UK, Gateshead",
                0,
                54.967f,
                -1.617f,
                38,
                38,
                38,
                "Europe/London",
                15,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "בריטניה, לונדון" : "UK, London",
                0,
                51.500f,
                -0.300f,
                26,
                26,
                26,
                "Europe/London",
                15,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "אנגליה, מנצ'סטר" : "UK, Manchester",
                0,
                53.500f,
                -2.250f,
                56,
                56,
                56,
                "Europe/London",
                15,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "אוסטריה, וינה" : "Austria, Vienna",
                0,
                48.217f,
                16.367f,
                168,
                168,
                168,
                "Europe/Vienna",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "בלגיה, אנטוורפן" : "Belgium, Antwerp",
                0,
                51.217f,
                4.417f,
                14,
                14,
                14,
                "Europe/Brussels",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "צרפת, פריז" : "France, Paris",
                0,
                48.867f,
                2.333f,
                47,
                47,
                47,
                "Europe/Paris",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "שוויץ, ציריך" : "Switzerland, Zurich",
                0,
                47.383f,
                8.533f,
                409,
                409,
                409,
                "Europe/Zurich",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ישראל, אילת" : "Israel, Eilat",
                0,
                29.550f,
                34.950f,
                26,
                26,
                26,
                "Asia/Jerusalem",
                20,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ישראל, חיפה" : "Israel, Haifa",
                0,
                32.833f,
                35.000f,
                16,
                16,
                16,
                "Asia/Jerusalem",
                30,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        // Jerusalem, like Safed below, gets a west horizon of 0 while its east horizon equals its
        // elevation. These are the same values onUpgrade writes for these two cities, so fresh and
        // migrated databases agree.
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ישראל, ירושלים" : "Israel, Jerusalem",
                0,
                31.767f,
                35.233f,
                786,
                786,
                0,
                "Asia/Jerusalem",
                40,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ישראל, צפת" : "Israel, Safed",
                0,
                32.967f,
                35.500f,
                900,
                900,
                0,
                "Asia/Jerusalem",
                20,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        // The returned row ID is kept because Tel Aviv becomes the last and default location when
        // the interface is Hebrew.
        int dst_telAviv_id = LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ישראל, תל אביב" : "Israel, Tel Aviv",
                0,
                32.067f,
                34.767f,
                11,
                11,
                11,
                "Asia/Jerusalem",
                20,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        // The only seeded row whose elevation and both horizons are all 0.
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "ישראל, טבריה" : "Israel, Tiberias",
                0,
                32.783f,
                35.533f,
                0,
                0,
                0,
                "Asia/Jerusalem",
                30,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "אוקראינה, קייב" : "Ukraine, Kiev",
                0,
                50.433f,
                30.517f,
                130,
                130,
                130,
                "Europe/Kiev",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "אוקראינה, אומן" : "Ukraine, Uman",
                0,
                48.733f,
                30.233f,
                223,
                223,
                223,
                "Europe/Kiev",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "אוסטרליה, מלבורן" : "Australia, Melbourne",
                0,
                -37.817f,
                144.967f,
                13,
                13,
                13,
                "Australia/Sydney",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);
        LocationWriter.insertLocation(
                db,
                isRightToLeft ? "מוסקבה, רוסיה" : "Moscow, Russia",
                0,
                55.790f,
                37.610f,
                150,
                150,
                150,
                "Europe/Moscow",
                18,
                true,
                0,
                1,
                0,
                2,
                0,
                0,
                10);

        // Runs only after every insert has returned, so both preferences point at a row that
        // exists. Because onCreate runs inside the constructor, these preferences are written the
        // first time the helper is built on a new install, and not again unless the file is
        // recreated.
        Prefs.setLastLocation(context, isRightToLeft ? dst_telAviv_id : dst_New_York_id);
        Prefs.setDefaultLocation(context, isRightToLeft ? dst_telAviv_id : dst_New_York_id);
    }

    /**
     * The version blocks are independent and run in ascending order, so a jump such as 3 to 5
     * applies the version-4 block and then the version-5 block in one call. Each block checks both
     * bounds, so a newVersion of 4 stops before the time-zone step.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A read-only handle cannot take ALTER or UPDATE statements, so the whole migration is
        // skipped in that case.
        if (db.isReadOnly())
            return;

        if (oldVersion < 4 && newVersion >= 4) {
            // The table name is formatted in once, and each ADD COLUMN below appends its own
            // column definition to this prefix.
            String upgradeTableSyntax = String.format("ALTER TABLE %s ADD COLUMN ", "table_locations");
            // Only a file older than version 3 lacks locations_elevation. A version-3 file already
            // has it, and adding it again would make ALTER TABLE fail with a duplicate-column
            // error.
            if (oldVersion < 3)
                db.execSQL(upgradeTableSyntax + "locations_elevation REAL;");
            // Columns added by ALTER TABLE start as NULL in every existing row, which is why the
            // updates below fill them in.
            db.execSQL(upgradeTableSyntax + "locations_horizon_east REAL;");
            db.execSQL(upgradeTableSyntax + "locations_horizon_west REAL;");
            db.execSQL(upgradeTableSyntax + "locations_candle_lighting_elevation INTEGER;");

            // Update all elevation values for locations that don't have them yet
            String updateStatement = "UPDATE `table_locations` " +
                    "SET `locations_elevation`='0' " +
                    "WHERE `locations_elevation"
                    + "` IS NULL;";
            // The string '0' is stored as 0.0 through the column's REAL affinity. This must run
            // before the horizon copy, or rows with no elevation would copy NULL into both
            // horizons.
            db.execSQL(updateStatement);

            // Set all horizon east/west to the same as elevation
            String updateHorizonStatement = "UPDATE `table_locations` " +
                    "SET `locations_horizon_east` = `locations_elevation`, " +
                    "`locations_horizon_west` = `locations_elevation`;";
            // With no WHERE clause this overwrites both horizons on every row. For example, a row
            // with elevation 124 ends with 124, 124, 124. It must come before the Jerusalem and
            // Safed updates, or it would replace their west horizon of 0.
            db.execSQL(updateHorizonStatement);

            // Set specific elevations for Jerusalem, Safed
            updateStatement = "UPDATE `table_locations` " +
                    "SET `locations_elevation`='786', " +
                    "`locations_horizon_east`='786', " +
                    "`locations_horizon_west`='0' " +
                    "WHERE `locations_name`='ישראל, ירושלים' OR " +
                    "`locations_name`='Israel, Jerusalem';";
            // Matches both the Hebrew and the English seed name, since onCreate stores one or the
            // other depending on the language at creation. A row under any other name keeps the
            // values copied above.
            db.execSQL(updateStatement);
            updateStatement = "UPDATE `table_locations` " +
                    "SET  `locations_elevation`='900', " +
                    "`locations_horizon_east`='900', " +
                    "`locations_horizon_west`='0' " +
                    "WHERE `locations_name`='ישראל, צפת' OR " +
                    "`locations_name`='Israel, Safed';";
            db.execSQL(updateStatement);

            // Set the candle lighting elevation flag to 1 for all locations
            updateStatement = "UPDATE `table_locations` " +
                    "SET  `locations_candle_lighting_elevation`='1';";
            // Applies to every row, matching the true that every insert in onCreate passes for
            // this flag.
            db.execSQL(updateStatement);
        }

        // The three plain renames run first. That way a row that held America/Montreal is already
        // America/Toronto when the query below selects rows to re-resolve.
        if (oldVersion < 5 && newVersion >= 5) {

            // Replace the Israel time zone with Asia/Jerusalem
            ContentValues values = new ContentValues();
            values.put("locations_time_zone", "Asia/Jerusalem");
            // The WHERE clause is a fixed literal. Zero matching rows is not an error, and the
            // changed-row count that update returns is not used.
            db.update("table_locations", values, "locations_time_zone='Israel'", null);

            // Replace the Australia/Melbourne time zone with Australia/Sydney
            values = new ContentValues();
            values.put("locations_time_zone", "Australia/Sydney");
            db.update("table_locations", values, "locations_time_zone='Australia/Melbourne'", null);

            // Replace the America/Montreal time zone with America/Toronto
            values = new ContentValues();
            values.put("locations_time_zone", "America/Toronto");
            db.update("table_locations", values, "locations_time_zone='America/Montreal'", null);

            // Re-resolve the time zone of locations set to America/New_York or America/Toronto
            Cursor cursor = db.query(
                    "table_locations",
                    new String[]{"_id", "locations_latitude", "locations_longitude"},
                    "locations_time_zone IN ('America/New_York', 'America/Toronto')",
                    null, null, null, null);
            // moveToFirst returns false when no row matches. In that case no TimeZoneAdapter2 is
            // built and nothing is updated.
            if (cursor.moveToFirst()) {
                // Built only once at least one matching row exists, then reused for every row of
                // the cursor.
                TimeZoneAdapter2 timeZoneFinder = new TimeZoneAdapter2(context);
                do {
                    // Column indexes are looked up by name on each pass. All three come from the
                    // projection above, so none is missing.
                    int locationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    float latitude = cursor.getFloat(cursor.getColumnIndex("locations_latitude"));
                    float longitude = cursor.getFloat(cursor.getColumnIndex("locations_longitude"));

                    // The coordinates are passed longitude first, the reverse of the order they
                    // are read in above.
                    List<String> timeZones = timeZoneFinder.listZoneIdsAt(longitude, latitude);
                    String newTimeZone = null;
                    // Candidates are checked in a fixed priority. If the list holds either current
                    // zone the row is kept even when it names the other one, so a New York row
                    // whose list contains America/Toronto stays America/New_York. A row whose list
                    // is only [America/Detroit] becomes America/Detroit. An empty list changes
                    // nothing.
                    if (timeZones.contains("America/New_York") || timeZones.contains("America/Toronto")) {
                        // Already in one of these zones; leave it unchanged
                        newTimeZone = null;
                    } else if (timeZones.contains("America/Montreal")) {
                        newTimeZone = "America/Toronto";
                    } else if (timeZones.contains("Asia/Jerusalem")) {
                        newTimeZone = "Asia/Jerusalem";
                    } else if (timeZones.size() > 0) {
                        // With no preferred zone in the list, the first entry wins, so the result
                        // depends on the order the adapter returns.
                        newTimeZone = timeZones.get(0);
                    }
                    // A null here means either the stored zone already fits or the lookup found
                    // nothing. Both leave the row as stored.
                    if (null != newTimeZone) {
                        values = new ContentValues();
                        values.put("locations_time_zone", newTimeZone);
                        // Only the current row is changed, keyed by its integer _id concatenated
                        // into the WHERE clause.
                        db.update("table_locations", values, "_id=" + locationId, null);
                    }
                } while (cursor.moveToNext());
            }
            // Reached whether or not any row matched, so the cursor is released before onUpgrade
            // returns on every path that does not throw.
            cursor.close();
        }
    }
}
