/*
 * On click, plays the button's animation if it has one, then shows a snackbar with a string
 * resource in the host's root view. Before showing, it removes from ᓫ any callback the snackbar
 * already holds, adds a fresh SnackbarCallback and records it on the snackbar, then shows the bar
 * through the shared BarManager.
 */
package app.core;

import android.support.design.widget.BaseTransientBottomBar;
import android.view.View;

import java.util.ArrayList;

public final class SnackbarActionListener implements View.OnClickListener {
    private final HostActivity host;
    private final AnimatedButton animatedButton;

    public SnackbarActionListener(final HostActivity host, final AnimatedButton animatedButton) {
        super();
        this.host = host;
        this.animatedButton = animatedButton;
    }

    @Override
    public final void onClick(final View view) {
        final AnimatedButtonBase button = this.animatedButton;
        if (button.animation != null) {
            button.button.startAnimation(button.animation);
        }
        final HostActivity host = this.host;
        final AppSnackbar snackbar = AppSnackbar.make(host.rootView, host.getString(2131755788), -1);
        final SnackbarCallback callback = new SnackbarCallback(snackbar);
        final BaseTransientBottomBar bar = snackbar;
        // Replace the previously set callback
        if (snackbar.callback != null && bar.ᓫ != null) {
            bar.ᓫ.remove(snackbar.callback);
        }
        // ᓫ is created on first use; with the removal above, the old callback is replaced rather
        // than joined by the new one.
        if (bar.ᓫ == null) {
            bar.ᓫ = new ArrayList<>();
        }
        bar.ᓫ.add(callback);
        snackbar.callback = callback;
        // The BarManager instance is created lazily and shared by later calls.
        if (BarManager.instance == null) {
            BarManager.instance = new BarManager();
        }
        BarManager.instance.show(bar.ᘢ, bar.רּ);
    }
}
