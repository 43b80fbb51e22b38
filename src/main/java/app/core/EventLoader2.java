/*
 * Runnable that installs a freshly loaded event list on a calendar view and rebuilds what it
 * draws. It prepends one all-day holiday event for each shown day that has holiday text, then
 * fills the visible list with all-day or day-long events. After resizing the layout caches and
 * rerunning the view's layout passes, it either fades the events in after a day change or just
 * redraws.
 */
package app.core;

import android.animation.ObjectAnimator;
import android.support.v4.content.ContextCompat;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Arrays;

final class EventLoader2 implements Runnable {


    private CalendarView view;
    /**
     * Raw list that also becomes the view's allEvents, so the holiday insertions below show up
     * there too.
     */
    private ArrayList events;


    EventLoader2(CalendarView calendarView, ArrayList events) {
        view = calendarView;
        this.events = events;
    }

    @Override
    public final void run() {
        boolean animate = false;
        // A fade is wanted only when the first shown day has moved since the previous load.
        if (view.startDay != view.previousStartDay) {
            animate = true;
        }
        view.allEvents = this.events;
        view.previousStartDay = view.startDay;
        if (view.visibleEvents == null) {
            view.visibleEvents = new ArrayList();
        } else {
            view.visibleEvents.clear();
        }
        DualCalendarDate lunarDate = new DualCalendarDate();
        int holidays = 0;
        for (int day = 0; day < view.dayCount; day++) {
            lunarDate.setAbsoluteDay((view.startDay - 347997) + day);
            String holidayName = new HebrewDateFormatter(view.context, lunarDate, view.dayCount == 1 ? 2 : 0).eventText;
            if (!TextUtils.isEmpty(holidayName)) {
                CalendarEvent hebrewEvent = new CalendarEvent();
                hebrewEvent.title = holidayName;
                hebrewEvent.color = ContextCompat.getColor(view.context, R.color.holiday_event);
                hebrewEvent.allDay = true;
                hebrewEvent.startDay = view.startDay + day;
                hebrewEvent.endDay = view.startDay + day;
                hebrewEvent.startMinute = 0;
                hebrewEvent.endMinute = 0;
                // The holiday's millis are that day's midnight in UTC, so its start and end are
                // equal.
                Time tempTime = new Time("UTC");
                tempTime.set(DualCalendarDate.dayToMillis(lunarDate.hebrew.absoluteDay));
                tempTime.hour = 0;
                tempTime.minute = 0;
                tempTime.second = 0;
                hebrewEvent.startMillis = tempTime.normalize(true);
                hebrewEvent.endMillis = tempTime.normalize(true);
                hebrewEvent.syncId = "Holiday@HebDate";
                hebrewEvent.hidden = false;
                // Using the running count as the index keeps holidays at the front in day order,
                // ahead of the loaded events.
                this.events.add(holidays++, hebrewEvent);
            }
        }
        for (CalendarEvent event : (ArrayList<CalendarEvent>) this.events) {
            boolean showEvent;
            // 86400000 ms is 24 hours, so timed events shorter than a full day stay out of the
            // visible list.
            if (event.allDay || event.endMillis - event.startMillis >= 86400000) {
                showEvent = true;
            } else {
                showEvent = false;
            }
            if (showEvent) {
                view.visibleEvents.add(event);
            }
        }
        // Existing layout arrays are reused and cleared when long enough; otherwise they are
        // replaced with arrays sized to the full event list.
        if (view.headerLayouts != null && view.headerLayouts.length >= this.events.size()) {
            Arrays.fill(view.headerLayouts, null);
        } else {
            view.headerLayouts = new StaticLayout[this.events.size()];
        }
        if (view.eventLayouts != null && view.eventLayouts.length >= view.visibleEvents.size()) {
            Arrays.fill(view.eventLayouts, null);
        } else {
            view.eventLayouts = new StaticLayout[this.events.size()];
        }
        CalendarView.layoutEvents(view);
        CalendarView.prepareLayout(view);
        CalendarView.layoutLabels(view);
        view.updateDayGeometry();
        if (animate) {
            // The fade animator is built once and reused; it drives the view's EventsAlpha
            // property from 0 to 255 over 400 ms.
            if (view.fadeAnimator == null) {
                view.fadeAnimator = ObjectAnimator.ofInt(view, "EventsAlpha", 0, 255);
                view.fadeAnimator.setDuration(400);
            }
            view.fadeAnimator.start();
            return;
        }
        view.invalidate();
    }
}
