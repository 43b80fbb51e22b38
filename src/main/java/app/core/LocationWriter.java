/*
 * Reads and writes rows of the table_locations SQLite table. loadLocation queries one row by _id
 * from the application's data cache and copies each column into a Location2, narrowing the type,
 * candle-lighting and DST columns to bytes. insertLocation builds the same column set from its
 * arguments and inserts it. The instance fields hold only the id array and animator given to the
 * package-private constructor.
 */
package app.core;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class LocationWriter {
    int[] ids;
    ValueAnimator animator;

    public LocationWriter() {
    }

    public static Location2 loadLocation(int id) {
        SQLiteDatabase db = HebDateApplication.getDataCache()
                .getReadableDatabase();

        // The int id is concatenated into the selection, so the clause reads, for example, _id=42.
        Cursor c = db.query("table_locations", null, "_id=" + id,
                null, null, null, null);

        Location2 loc = null;
        // With no matching row the method returns null; if several rows matched, only the first
        // would be read.
        if (c.getCount() > 0) {
            c.moveToFirst();

            loc = new Location2();
            loc.locationId = c.getInt(c.getColumnIndex("_id"));
            loc.locationName = c.getString(c
                    .getColumnIndex("locations_name"));
            // Byte casts keep only the low 8 bits, so a stored 300 would come back as 44.
            loc.locationType = (byte) c.getInt(c
                    .getColumnIndex("locations_type"));
            loc.latitude = c.getFloat(c.getColumnIndex("locations_latitude"));
            loc.longitude = c.getFloat(c
                    .getColumnIndex("locations_longitude"));
            loc.elevationMeters = c.getFloat(c
                    .getColumnIndex("locations_elevation"));
            loc.elevationHorizonEast = c.getFloat(c
                    .getColumnIndex("locations_horizon_east"));
            loc.elevationHorizonWest = c.getFloat(c
                    .getColumnIndex("locations_horizon_west"));
            loc.timeZone = c.getString(c
                    .getColumnIndex("locations_time_zone"));
            loc.candleLightingTime = (byte) c.getInt(c
                    .getColumnIndex("locations_candle_lighting"));
            // Any nonzero stored value reads as true, matching the 1 or 0 that insertLocation
            // writes.
            loc.candleLightingElevation = c.getInt(c
                    .getColumnIndex("locations_candle_lighting_elevation")) != 0;
            loc.dstType = (byte) c.getInt(c
                    .getColumnIndex("locations_dst_type"));
            loc.dstStartWhich = (byte) c.getInt(c
                    .getColumnIndex("locations_start_which"));
            loc.dstStartDay = (byte) c.getInt(c
                    .getColumnIndex("locations_start_day"));
            loc.dstStartMonth = (byte) c.getInt(c
                    .getColumnIndex("locations_start_month"));
            loc.dstEndWhich = (byte) c.getInt(c
                    .getColumnIndex("locations_end_which"));
            loc.dstEndDay = (byte) c.getInt(c.getColumnIndex("locations_end_day"));
            loc.dstEndMonth = (byte) c.getInt(c
                    .getColumnIndex("locations_end_month"));
        }
        // The cursor is closed whether or not a row was found.
        c.close();

        return loc;
    }

    public static int insertLocation(SQLiteDatabase db, String name,
                                     int type, float latitude, float longitude, float elevation,
                                     float horizonEast, float horizonWest, String timeZone,
                                     int candleLightingTime, boolean candleLightingElevation, int dstType,
                                     int startWhich, int startDay, int startMonth, int endWhich,
                                     int endDay, int endMonth) {
        ContentValues cv = new ContentValues();
        cv.put("locations_name", name);
        cv.put("locations_type", type);
        cv.put("locations_latitude", latitude);
        cv.put("locations_longitude", longitude);
        cv.put("locations_elevation", elevation);
        cv.put("locations_horizon_east", horizonEast);
        cv.put("locations_horizon_west", horizonWest);
        cv.put("locations_time_zone", timeZone);
        cv.put("locations_candle_lighting", candleLightingTime);
        // The boolean is stored as 1 or 0 and is turned back into a boolean by loadLocation's
        // nonzero test.
        cv.put("locations_candle_lighting_elevation", candleLightingElevation ? 1 : 0);
        cv.put("locations_dst_type", dstType);
        cv.put("locations_start_which", startWhich);
        cv.put("locations_start_day", startDay);
        cv.put("locations_start_month", startMonth);
        cv.put("locations_end_which", endWhich);
        cv.put("locations_end_day", endDay);
        cv.put("locations_end_month", endMonth);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure; the long is narrowed to
        // int for the caller.
        return (int) db.insert("table_locations", null, cv);
    }

    /**
     * Stores the given array and animator references as they are.
     */
    LocationWriter(int[] ids, ValueAnimator animator) {
        this.ids = ids;
        this.animator = animator;
    }
}
