/*
 * Callback that sets the InfoView as the key listener of a learning value view, but only when the
 * reported result is 3751, the value passed to CalendarTask.start.
 */
package app.core;

import android.widget.TextView;

final class KeyListenerBinder implements CalendarUtils.ResultCallback {
    private InfoFragment.InfoView owner;
    private TextView textView;

    KeyListenerBinder(InfoFragment.InfoView owner, TextView textView) {
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public final void onResult(int i) {
        if (i == 3751) {
            this.textView.setOnKeyListener(this.owner);
        }
    }
}
