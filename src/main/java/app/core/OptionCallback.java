/*
 * Installs KeyHandler as the view's key listener when the result is 8734, keeping any listener
 * already set. Other results change nothing.
 */
package app.core;

import android.view.View;

final class OptionCallback implements CalendarUtils.ResultCallback {

    private MonthView view;

    OptionCallback(MonthView view) {
        this.view = view;
    }

    @Override
    public final void onResult(int option) {
        if (option == 8734) {
            MonthView target = this.view;
            View.OnKeyListener listener;
            if (target.keyListener != null) {
                listener = target.keyListener;
            } else {
                listener = new KeyHandler(target);
            }

            target.keyListener = listener;
        }
    }
}
