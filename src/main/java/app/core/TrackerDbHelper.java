package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for event tracking. Creates tables for banner and popup
 * event counting (shown, click, dismissed counts per ad/listing).
 */
final class TrackerDbHelper extends SQLiteOpenHelper {
    /**
     * Constructor
     * param context Context in which to create or open the database
     */
    public TrackerDbHelper(Context context) {
        // Version 2 is the schema version; raising it runs onUpgrade on existing databases. The
        // application context keeps the helper from holding on to an activity.
        super(context.getApplicationContext(), "adclient_tracker.db", null, 2);
    }

    /**
     * Creates the banner_tracker and popup_tracker tables.
     *
     * param database SQLiteDatabase to use
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        Logger.debug("Tracker_MySQLiteHelper", "onCreate");

        database.execSQL("create table banner_tracker( "
                + "id integer primary key autoincrement, listing_code text not null, count_shown integer, count_click integer, count_other_1 integer, count_other_2 integer, count_other_3 integer);");
        // The unique index keeps one row per listing_code, which the flusher's read-then-update
        // step relies on.
        database.execSQL("CREATE UNIQUE INDEX listing_index on banner_tracker(listing_code);");

        database.execSQL("create table popup_tracker( "
                + "id integer primary key autoincrement, ad_id text not null, count_shown integer, count_click integer, count_dismissed integer, "
                + "count_other_1 integer, count_other_2 integer, count_other_3 integer);");
        // Same rule for popups: one row per ad_id.
        database.execSQL("CREATE UNIQUE INDEX popup_index on popup_tracker(ad_id);");
    }

    /**
     * Upgrades the schema from version 1 by adding the popup_tracker table;
     * any other upgrade drops all tables and recreates them.
     *
     * @param database   SQLiteDatabase to use
     * @param oldVersion Current database version
     * @param newVersion Target database version
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.debug("Tracker_MySQLiteHelper", "onUpgrade, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        // Only the step from 1 to 2 keeps data: banner_tracker stays as it is and popup_tracker is
        // added. Any other pair of versions loses all rows.
        if ( (oldVersion == 1) && (newVersion >= 2) ) {
            // migrate from version 1 to 2
            database.execSQL("create table popup_tracker( "
                    + "id integer primary key autoincrement, ad_id text not null, count_shown integer, count_click integer, count_dismissed integer, "
                    + "count_other_1 integer, count_other_2 integer, count_other_3 integer);");
            database.execSQL("CREATE UNIQUE INDEX popup_index on popup_tracker(ad_id);");
            // Both paths drop sharing and view_tracker. IF EXISTS makes this harmless where those
            // tables never existed.
            database.execSQL("DROP TABLE IF EXISTS sharing");
            database.execSQL("DROP TABLE IF EXISTS view_tracker");
        } else {
            Logger.warn("Tracker_MySQLiteHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS sharing");
            database.execSQL("DROP TABLE IF EXISTS view_tracker");
            database.execSQL("DROP TABLE IF EXISTS banner_tracker");
            database.execSQL("DROP TABLE IF EXISTS popup_tracker");
            database.execSQL("DROP TABLE IF EXISTS listing_index");
            database.execSQL("DROP TABLE IF EXISTS popup_index");
            // Recreating through onCreate gives the same schema as a fresh install.
            onCreate(database);
        }
    }
}
