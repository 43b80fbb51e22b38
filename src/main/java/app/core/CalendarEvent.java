package app.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

/**
 * One occurrence of a calendar event, as the month grid and the day view show it. Days are Julian
 * day numbers (the absolute day plus 347997); minutes count from midnight of those days.
 */
public final class CalendarEvent {

    private static final String[] PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.START_MINUTE,
            CalendarContract.Instances.END_MINUTE
    };

    public long eventId;
    public String title;
    public int color;
    public boolean allDay;
    public int startDay;
    public int endDay;
    public int startMinute;
    public int endMinute;
    public long startMillis;
    public long endMillis;
    // Set for entries that do not come from the device calendar, such as the Hebrew holidays.
    public String syncId;
    public boolean hidden;

    // Bounds on screen, set by EventLayout and the day view's layout.
    public float top;
    public float bottom;
    public float left;
    public float right;
    // Side-by-side slot among the events that overlap this one, and the number of slots.
    public int column;
    public int columnCount;

    /**
     * Fills events with the visible device-calendar occurrences of numDays days from the Julian
     * day startDay, in order of start time. Declined ones are left out when the settings say so.
     */
    static void loadEvents(Context context, ArrayList<CalendarEvent> events, int startDay, int numDays) {
        events.clear();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, startDay + numDays - 1);
        String selection = CalendarContract.Instances.VISIBLE + "=1";
        String[] args = null;
        if (Prefs.isHideDeclined()) {
            selection += " AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=?";
            args = new String[] {String.valueOf(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)};
        }
        Cursor cursor = context.getContentResolver().query(builder.build(), PROJECTION, selection, args,
                CalendarContract.Instances.BEGIN + " ASC, " + CalendarContract.Instances.END + " DESC, "
                        + CalendarContract.Instances.TITLE + " ASC");
        // A resolver with no calendar provider answers null.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                CalendarEvent event = new CalendarEvent();
                event.eventId = cursor.getLong(0);
                event.title = cursor.isNull(1) ? "" : cursor.getString(1);
                event.color = cursor.getInt(2);
                event.allDay = cursor.getInt(3) != 0;
                event.startMillis = cursor.getLong(4);
                event.endMillis = cursor.getLong(5);
                event.startDay = cursor.getInt(6);
                event.endDay = cursor.getInt(7);
                event.startMinute = cursor.getInt(8);
                event.endMinute = cursor.getInt(9);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
    }
}
