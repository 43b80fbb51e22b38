package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads device-calendar events away from the UI thread and hands them back on it. Each view keeps
 * one query id; when a view asks again before its earlier answer arrived, the earlier answer is
 * dropped and its cancel callback runs instead.
 */
public final class EventLoader {

    private static int lastQueryId;
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The newest request number of each query id. Read and written on the UI thread only.
    private final SparseIntArray latestRequest = new SparseIntArray();
    private int requestCount;

    public EventLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized int nextQueryId() {
        return ++lastQueryId;
    }

    /**
     * Loads numDays days from the Julian day startDay into events, then runs success on the UI
     * thread. The list is filled only on the UI thread, just before success runs.
     */
    final void queryEvents(final int queryId, final int numDays, final ArrayList<CalendarEvent> events, final int startDay,
            final Runnable success, final Runnable cancel) {
        final int request = ++requestCount;
        latestRequest.put(queryId, request);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<CalendarEvent> loaded = new ArrayList<>();
                CalendarEvent.loadEvents(context, loaded, startDay, numDays);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (latestRequest.get(queryId) != request) {
                            if (cancel != null) {
                                cancel.run();
                            }
                            return;
                        }
                        events.clear();
                        events.addAll(loaded);
                        success.run();
                    }
                });
            }
        });
    }
}
