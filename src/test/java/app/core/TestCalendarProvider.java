/*
 * Serves calendar content URIs from an in-memory SQLite database. The first path segment names the
 * table, and an optional numeric second segment picks one row by _id. Columns are added on demand
 * before any insert, update, delete or query touches them. A query on instances rebuilds that
 * table from the events joined to their calendars, clipped to the Julian-day range in the path.
 * Writes call notifyChange on their URI, and query cursors watch their own URI. install registers
 * the provider; addCalendar and addEvent go through insert like any other client write.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;

/**
 * The device's calendar provider (com.android.calendar), which Robolectric does not hold, for the
 * tests: each path (calendars, events, colors, attendees, reminders, extendedproperties) is a table
 * whose columns grow with what the app writes and reads, and instances/whenbyday lists the
 * non-repeating events of the asked days with their day and minute columns.
 */
public class TestCalendarProvider extends ContentProvider {
    /**
     * Created in onCreate and kept for the provider's life; SQLiteDatabase.create(null) opens an
     * in-memory database, so each installed provider starts empty and gains tables only as ensure
     * creates them.
     */
    private SQLiteDatabase db;

    /** Registers a fresh provider for CalendarContract's authority and returns it. */
    public static TestCalendarProvider install() {
        // Creating the provider under CalendarContract.AUTHORITY routes the app's content-resolver
        // calls on calendar URIs to this instance.
        return Robolectric.buildContentProvider(TestCalendarProvider.class).create(CalendarContract.AUTHORITY).get();
    }

    /** Adds a visible calendar and returns its id. */
    public long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        // insert returns the new row's URI with the id appended, which parseId reads back.
        return ContentUris.parseId(insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    /** Adds an event of the calendar and returns its id. */
    public long addEvent(long calendarId, String title, long begin, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // DELETED is stored as 0 rather than left NULL, because in SQL a NULL column never equals
        // 0 in a selection such as deleted=0.
        values.put(CalendarContract.Events.DELETED, 0);
        return ContentUris.parseId(insert(CalendarContract.Events.CONTENT_URI, values));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        // The first path segment names the table: a URI ending in events/7 maps to events.
        return uri.getPathSegments().get(0);
    }

    private void ensure(String table, Iterable<String> columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        java.util.Set<String> have = new java.util.HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) have.add(cursor.getString(1).toLowerCase());
        cursor.close();
        for (String column : columns) {
            // Only plain identifiers are added, so projection entries such as expressions or
            // aliases are skipped. Set.add returns false for a name already present, so each
            // column is added once. Columns get no declared type, so values keep the type they
            // were written with.
            if (column != null && column.matches("\\w+") && have.add(column.toLowerCase())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            }
        }
    }

    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        // A numeric second segment addresses one row: events/7 with selection title=? becomes
        // (title=?) AND _id=7. The parentheses keep an OR in the caller's selection from escaping
        // the id test.
        if (segments.size() == 2 && segments.get(1).matches("\\d+")) {
            String byId = "_id=" + segments.get(1);
            return selection == null ? byId : "(" + selection + ") AND " + byId;
        }
        return selection;
    }

    /** Every column name that a selection or sort order names, so the table holds it. */
    private static java.util.Set<String> named(String... texts) {
        java.util.Set<String> names = new java.util.HashSet<>();
        for (String text : texts) {
            if (text == null) continue;
            // Quoted literals are removed first so words inside them are not taken as columns. The
            // pattern skips numbers and ? placeholders, and the listed keywords are dropped. For
            // example, deleted=0 AND title LIKE 'x%' yields deleted and title.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(text.replaceAll("'[^']*'", ""));
            while (m.find()) {
                String word = m.group();
                if (!word.matches("(?i)AND|OR|NOT|NULL|IS|IN|LIKE|ASC|DESC|ESCAPE|COLLATE|NOCASE|LOWER|UPPER|BETWEEN")) names.add(word);
            }
        }
        return names;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        // A query on instances rebuilds that table from the current events before it is read.
        if (table.equals("instances")) {
            table = fillInstances(uri);
        }
        // Columns named in the selection, sort order or projection are created first, so a query
        // on a column nobody wrote returns NULLs instead of failing.
        ensure(table, named(selection, sortOrder));
        if (projection != null) ensure(table, java.util.Arrays.asList(projection));
        // A cached "SELECT *" keeps the columns it was first prepared with, so name today's columns.
        if (projection == null) {
            Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            projection = new String[info.getCount()];
            while (info.moveToNext()) projection[info.getPosition()] = info.getString(1);
            info.close();
        }
        Cursor cursor = db.query(table, projection, where(uri, selection), args, null, null, sortOrder);
        // The cursor watches the query URI, so notifyChange calls from insert, update and delete
        // on that URI reach its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Rebuilds the instances table for instances/whenbyday/START/END (Julian days). */
    private String fillInstances(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The segments are instances, whenbyday, START and END, so the Julian days sit at indexes
        // 2 and 3.
        int startDay = Integer.parseInt(segments.get(2));
        int endDay = Integer.parseInt(segments.get(3));
        // The columns the join below reads are created first, so the SELECT works even when no
        // event has set them.
        ensure("events", java.util.Arrays.asList(CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DISPLAY_COLOR, CalendarContract.Events.SELF_ATTENDEE_STATUS));
        ensure("calendars", java.util.Arrays.asList(CalendarContract.Calendars.VISIBLE));
        // The table is dropped and rebuilt on every query, so its rows follow the latest events
        // and the range asked for.
        db.execSQL("DROP TABLE IF EXISTS instances");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id, title, eventLocation, displayColor,"
                + " allDay, begin, end, startDay, endDay, startMinute, endMinute, visible, selfAttendeeStatus, calendar_id)");
        Cursor events = db.rawQuery("SELECT e._id, e.title, e.eventLocation, e.displayColor, e.allDay, e.dtstart, e.dtend,"
                + " c.visible, e.selfAttendeeStatus, e.calendar_id FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id", null);
        while (events.moveToNext()) {
            boolean allDay = events.getInt(4) != 0;
            long begin = events.getLong(5);
            // A NULL end counts as an event with no length.
            long end = events.isNull(6) ? begin : events.getLong(6);
            // All-day events are stored at UTC midnights, so their days are counted in UTC; timed
            // events use the default zone at query time.
            TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
            int first = Time.getJulianDay(begin, zone.getOffset(begin) / 1000);
            // The all-day end is exclusive, so one millisecond is taken off: begin at day D 00:00
            // UTC and end at D+1 00:00 gives first = last = D. Math.max keeps last from falling
            // before begin.
            int last = Time.getJulianDay(Math.max(begin, allDay ? end - 1 : end), zone.getOffset(end) / 1000);
            // An event is kept when its day span overlaps startDay..endDay, with both ends
            // inclusive.
            if (last < startDay || first > endDay) continue;
            ContentValues row = new ContentValues();
            row.put("event_id", events.getLong(0));
            row.put("title", events.getString(1));
            row.put("eventLocation", events.getString(2));
            // A missing colour falls back to a fixed opaque one.
            row.put("displayColor", events.isNull(3) ? 0xff3366cc : events.getInt(3));
            row.put("allDay", allDay ? 1 : 0);
            row.put("begin", begin);
            row.put("end", end);
            row.put("startDay", first);
            row.put("endDay", last);
            // Minutes after local midnight, using the same offset that chose the day: a begin at
            // 14:30 local gives 870.
            row.put("startMinute", (int) (((begin + zone.getOffset(begin)) / 60000) % 1440));
            row.put("endMinute", (int) (((end + zone.getOffset(end)) / 60000) % 1440));
            // The LEFT JOIN leaves visible NULL for an event whose calendar row is missing; such
            // events count as visible.
            row.put("visible", events.isNull(7) ? 1 : events.getInt(7));
            row.put("selfAttendeeStatus", events.isNull(8) ? 0 : events.getInt(8));
            row.put("calendar_id", events.getLong(9));
            db.insert("instances", null, row);
        }
        events.close();
        return "instances";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // A column is added for every key written, so callers never have to create a schema.
        ensure(table, values.keySet());
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // A failed insert (id -1) returns null. Query parameters are dropped, so the returned URI
        // is the path plus the new id.
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        ensure(table, values.keySet());
        // Both the written columns and the ones the selection names must exist before the update
        // runs.
        ensure(table, named(selection));
        int count = db.update(table, values, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        ensure(table, named(selection));
        int count = db.delete(table, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
