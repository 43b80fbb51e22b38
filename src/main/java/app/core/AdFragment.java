package app.core;

/**
 * Base fragment class for ad display that listens for ad events.
 */
public class AdFragment extends BaseFragment implements AdEvents.AdEventListener {
    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onPrepare() {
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
    public long getPriority() {
        // Every instance reports 0 unless a subclass overrides this.
        return 0L;
    }

    /**
     * Handles incoming events. On event type 32 asks the host activity to close.
     *
     * @param evt The event to process
     */
    @Override
    public void onEvent(AdEvents.AdEvent evt) {
        // Only event type 32 is acted on; all other events are ignored.
        if (evt.type == 32L) {
            ParentActivity activity = getActivity();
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

        String getTitle();

        void refresh();

        int[] getPageIds();

        boolean isVisibleToUser();

        void finishAndClose();

        void setLoading( boolean loading );
    }
}
