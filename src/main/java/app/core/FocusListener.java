/*
 * Handles the startup focus result given to the activity. Only the result 6724 does anything: it
 * may set up a highlight overlay with three modes when immersive mode is active, and it installs
 * the DrawerKeyListener that handles key input afterwards.
 */
package app.core;

import com.nortetec.hebdate.MainActivity;

public final class FocusListener implements CalendarUtils.ResultCallback {

    /**
     * Package-visible so that DrawerKeyListener can reach the activity through its owner.
     */
    final MainActivity activity;

    public FocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(int startupFocus) {
        // Any other value leaves the activity's listeners and dialog unchanged.
        if (startupFocus == 6724) {
            // The immersive flag is refreshed before it is read.
            Prefs.initImmersiveFlag();
            if (Prefs.isImmersiveActive()) {
                activity.pendingDialog = new HighlightView(
                        activity.getWindow().getDecorView().getRootView());
                activity.pendingDialog.setMode(0, 1);
                activity.pendingDialog.setMode(1, 2);
                activity.pendingDialog.setMode(2, 3);
                activity.pendingDialog.setEnabled(true);
            }

            // Initialize key listeners.
            activity.keyListener = new DrawerKeyListener(this);
        }
    }
}
