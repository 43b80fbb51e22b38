package app.core;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * One-shot layout listener: on the first global layout it applies the accent layout to the
 * preference screen, then unregisters itself so later layout passes do not repeat it.
 */
final class PreferenceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private Prefs screen;
    private View rootView;

    PreferenceLayoutListener(Prefs screen, View rootView) {
        this.screen = screen;
        this.rootView = rootView;
    }

    @Override
    public final void onGlobalLayout() {
        CalendarUtils.applyLayout(screen, screen.getPreferenceScreen(), R.color.prefs_accent);
        this.rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
