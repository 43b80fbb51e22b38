package app.core;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Hands a time shown on a day page to the calendar app's new-event screen.
 */
final class CalendarIntentHelper {
    private CalendarIntentHelper() {
    }

    /**
     * Opens a new event that starts and ends at startMillis, titled title, at the given place.
     */
    static void addEvent(Context context, long startMillis, String location, CharSequence title) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startMillis);
        intent.putExtra(CalendarContract.Events.TITLE, title.toString());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        context.startActivity(intent);
    }
}
