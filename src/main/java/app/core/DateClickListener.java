/*
 * Click handler for a bound molad date row. It reads the event title and Calendar that
 * bindDateView stored as view tags and passes them, with the device zone's display name, to
 * CalendarIntentHelper.addEvent.
 */
package app.core;

import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

final class DateClickListener implements View.OnClickListener {
    private InfoFragment.InfoView owner;

    DateClickListener(InfoFragment.InfoView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // When isLicensed returns true, only a long toast (duration 1) is shown and no event is
        // added.
        if (HebDateApplication.isLicensed()) {
            Toast.makeText(this.owner.getContext(), R.string.calendar_add_unavailable, 1).show();
            return;
        }
        CharSequence tag = (CharSequence) view.getTag(R.id.tag_event_title);
        Calendar calendar = (Calendar) view.getTag(R.id.tag_event_time);
        // Both tags must be present; a view without them does nothing on click.
        if (tag != null && calendar != null) {
            CalendarIntentHelper.addEvent(this.owner.getContext(), calendar.getTimeInMillis(), TimeZone.getDefault().getDisplayName(), tag);
        }
    }
}
