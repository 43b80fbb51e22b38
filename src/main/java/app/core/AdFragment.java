package app.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import core.CalendarHelper;

/**
 * Base fragment class for ad display that listens for ad events.
 */
public class AdFragment extends Fragment implements CalendarHelper.HebDateMenu {
    /**
     * Hook for subclasses, called when the device calendar changed; does nothing by default.
     */
    public void refresh() {
    }

    /**
     * Hook for subclasses taking an item index; does nothing by default.
     *
     * @param index Item position
     */
    public void onSelect(int index) {
    }

    /**
     * @return Priority value (always 0)
     */
    @Override
    public long getInitialMillis() {
        // Every instance reports 0 unless a subclass overrides this.
        return 0L;
    }

    /**
     * Handles incoming events. On event type 32 asks the host activity to close.
     *
     * @param evt The event to process
     */
    @Override
    public void onEventUpdated(CalendarHelper.AdEvent evt) {
        // Only event type 32 is acted on; all other events are ignored.
        if (evt.type == 32L) {
            FragmentActivity activity = getActivity();
            // When the fragment is detached, or the host does not implement FragmentHost, the
            // close request is dropped.
            if (activity != null && activity instanceof FragmentHost) {
                FragmentHost host = (FragmentHost) activity;
                host.finishAndClose();
            }
        }
    }

    /**
     * Callback interface communicating between AdFragments and their host activity.
     */
    public interface FragmentHost {
        void setPageIndex(int index);

        int getCurrentPage();

        int getPageCount();

        String getTimeZoneId();

        void refresh();

        int[] getFragmentTypes();

        boolean isDrawerOpen();

        void finishAndClose();

        void setLoading( boolean loading );
    }
}
