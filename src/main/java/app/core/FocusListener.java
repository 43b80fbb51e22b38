package app.core;

import com.nortetec.hebdate.MainActivity;

public final class FocusListener implements CalendarUtils.ResultCallback {

    final MainActivity activity;

    public FocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onEvent(int startupFocus) {
        // Only this event code acts; every other value is ignored. Each such event replaces the
        // key listener.
        if (startupFocus == 6724) {
            // Preferences are reloaded before the highlight flag is read.
            Prefs.load();
            if (Prefs.isHighlightEnabled()) {
                activity.highlightView = new HighlightView(
                        activity.getWindow().getDecorView().getRootView());
                // Steps are added in order 0, 1, 2 before the highlight is enabled.
                activity.highlightView.addStep(0, 1);
                activity.highlightView.addStep(1, 2);
                activity.highlightView.addStep(2, 3);
                activity.highlightView.setEnabled(true);
            }

            // Initialize key listeners.
            activity.keyListener = new DrawerKeyListener(this);
        }
    }
}
