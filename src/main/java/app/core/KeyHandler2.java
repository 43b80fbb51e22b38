package app.core;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that routes key-down events (action 0) to the calendar view's key-down handler and
 * key-up events (action 1) to its key-up handler. Any other action returns false, so the key stays
 * unconsumed.
 */
final class KeyHandler2 implements View.OnKeyListener {
    private KeyListenerInstaller parent;

    KeyHandler2(KeyListenerInstaller parent) {
        this.parent = parent;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == 0) {
            return CalendarView.handleKeyDown(parent.view, keyCode, event);
        }
        if (event.getAction() == 1) {
            return CalendarView.handleKeyUp(this.parent.view, keyCode, event);
        }
        return false;
    }
}
