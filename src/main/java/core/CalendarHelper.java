package core;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.app.SearchManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.nortetec.hebdate.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The event dispatcher of a screen. The screen and its views register handlers by key; an event
 * goes to every handler whose getInitialMillis() bits include the event's type, the handler under
 * key 0 (the first handler) before the others. An event that no handler takes is carried out here:
 * a new event (1) and an event to view (2) go to the device calendar, a search (256) opens the
 * search screen. Other types (32 go to a time, 128 events changed) only reach their handlers.
 */
public final class CalendarHelper {

    /**
     * Receives the events whose type bits getInitialMillis() returns.
     */
    public interface HebDateMenu {
        long getInitialMillis();

        void onEventUpdated(AdEvent event);
    }

    /**
     * One event: its type bit, the calendar event id, its times in millis (-1 when not given),
     * the click point, the extra value (for a view: the response and the all-day bit, see create)
     * and a search query.
     */
    public static final class AdEvent implements Parcelable {
        public long type;
        public long id = -1L;
        public long startMillis = -1L;
        public long endMillis = -1L;
        public long selectedMillis = -1L;
        public int x;
        public int y;
        public int viewType;
        public long extraLong;
        public String query;
        public ComponentName componentName;

        public AdEvent() {
        }

        /**
         * The extra value of a view event: the attendee response in the low byte, 0x100 for an
         * all-day event.
         */
        public static long create(int response, boolean allDay) {
            return (response & 0xFF) | (allDay ? 0x100L : 0L);
        }

        public int getResponse() {
            return (int) (extraLong & 0xFF);
        }

        public boolean isAllDay() {
            return (extraLong & 0x100L) != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(type);
            out.writeLong(id);
            out.writeLong(startMillis);
            out.writeLong(endMillis);
            out.writeLong(selectedMillis);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(viewType);
            out.writeLong(extraLong);
            out.writeString(query);
            out.writeParcelable(componentName, flags);
        }

        public static final Parcelable.Creator<AdEvent> CREATOR = new Parcelable.Creator<AdEvent>() {
            @Override
            public AdEvent createFromParcel(Parcel in) {
                AdEvent event = new AdEvent();
                event.type = in.readLong();
                event.id = in.readLong();
                event.startMillis = in.readLong();
                event.endMillis = in.readLong();
                event.selectedMillis = in.readLong();
                event.x = in.readInt();
                event.y = in.readInt();
                event.viewType = in.readInt();
                event.extraLong = in.readLong();
                event.query = in.readString();
                event.componentName = in.readParcelable(ComponentName.class.getClassLoader());
                return event;
            }

            @Override
            public AdEvent[] newArray(int size) {
                return new AdEvent[size];
            }
        };
    }

    // One dispatcher for each screen, kept while the screen lives.
    private static final WeakHashMap<Context, WeakReference<CalendarHelper>> instances =
            new WeakHashMap<Context, WeakReference<CalendarHelper>>();

    private final Context context;
    private final LinkedHashMap<Integer, HebDateMenu> handlers = new LinkedHashMap<Integer, HebDateMenu>();

    private CalendarHelper(Context context) {
        this.context = context;
    }

    public static CalendarHelper create(Context context) {
        synchronized (instances) {
            WeakReference<CalendarHelper> ref = instances.get(context);
            CalendarHelper helper = ref != null ? ref.get() : null;
            if (helper == null) {
                helper = new CalendarHelper(context);
                instances.put(context, new WeakReference<CalendarHelper>(helper));
            }
            return helper;
        }
    }

    public void registerFirstHandler(HebDateMenu handler) {
        registerHandler(0, handler);
    }

    public void registerHandler(int key, HebDateMenu handler) {
        synchronized (handlers) {
            handlers.put(key, handler);
        }
    }

    public void deregisterHandler(Integer key) {
        synchronized (handlers) {
            handlers.remove(key);
        }
    }

    /**
     * A search or a change of the events: the query and the component that searches.
     */
    public void sendEvent(Object sender, long type, Time start, Time end, Time selected, int viewType,
                          long extraLong, String query, ComponentName componentName) {
        AdEvent event = new AdEvent();
        event.type = type;
        event.startMillis = start != null ? start.toMillis(false) : -1L;
        event.endMillis = end != null ? end.toMillis(false) : -1L;
        event.selectedMillis = selected != null ? selected.toMillis(false) : -1L;
        event.viewType = viewType;
        event.extraLong = extraLong;
        event.query = query;
        event.componentName = componentName;
        dispatch(sender, event);
    }

    public void sendTimeEvent(Object sender, long type, Time start, Time end) {
        sendEvent(sender, type, start, end, null, 0, 0L, null, null);
    }

    public void sendRelatedEvent(Object sender, long type, long eventId, long startMillis, long endMillis,
                                 int x, int y, long selectedMillis) {
        sendEventWithExtra(sender, type, eventId, startMillis, endMillis, x, y, 0L, selectedMillis);
    }

    public void sendEventWithExtra(Object sender, long type, long eventId, long startMillis, long endMillis,
                                   int x, int y, long extraLong, long selectedMillis) {
        AdEvent event = new AdEvent();
        event.type = type;
        event.id = eventId;
        event.startMillis = startMillis;
        event.endMillis = endMillis;
        event.x = x;
        event.y = y;
        event.extraLong = extraLong;
        event.selectedMillis = selectedMillis;
        dispatch(sender, event);
    }

    public void dispatch(Object sender, AdEvent event) {
        boolean handled = false;
        HebDateMenu first;
        ArrayList<HebDateMenu> others = new ArrayList<HebDateMenu>();
        // Handlers may register or leave while an event is handled, so a copy is walked.
        synchronized (handlers) {
            first = handlers.get(0);
            for (Map.Entry<Integer, HebDateMenu> entry : handlers.entrySet()) {
                if (entry.getKey() != 0) {
                    others.add(entry.getValue());
                }
            }
        }
        if (first != null && (first.getInitialMillis() & event.type) != 0) {
            first.onEventUpdated(event);
            handled = true;
        }
        for (HebDateMenu handler : others) {
            if (handler != null && (handler.getInitialMillis() & event.type) != 0) {
                handler.onEventUpdated(event);
                handled = true;
            }
        }
        if (!handled) {
            launch(event);
        }
    }

    private void launch(AdEvent event) {
        Intent intent;
        if (event.type == 1L) {
            intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startMillis);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.endMillis);
        } else if (event.type == 2L) {
            intent = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id));
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startMillis);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.endMillis);
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isAllDay());
            intent.putExtra(CalendarContract.Attendees.ATTENDEE_STATUS, event.getResponse());
        } else if (event.type == 256L) {
            intent = new Intent(Intent.ACTION_SEARCH);
            intent.setClass(context, SearchActivity.class);
            intent.putExtra(SearchManager.QUERY, event.query);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            return;
        }
        context.startActivity(intent);
    }
}
