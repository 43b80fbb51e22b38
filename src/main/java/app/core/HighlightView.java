package app.core;

import android.util.SparseIntArray;
import android.view.View;

/**
 * Immersive mode for a window's root view. Each setMode(step, level) adds one level of hiding:
 * 0 dims the system bars, 1 hides the status bar, 2 hides the navigation bar, and 3 keeps them
 * hidden after a swipe shows them for a moment. While enabled, the levels are applied again
 * whenever the system shows the bars.
 */
public final class HighlightView implements View.OnSystemUiVisibilityChangeListener {
    private static final int[] LEVEL_FLAGS = {
            View.SYSTEM_UI_FLAG_LOW_PROFILE,
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    };
    private final View root;
    private final SparseIntArray steps = new SparseIntArray();
    private boolean enabled;
    private int hiddenFlags;

    public HighlightView(View root) {
        this.root = root;
    }

    public void setMode(int step, int level) {
        steps.put(step, level);
        if (enabled) {
            apply();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        root.setOnSystemUiVisibilityChangeListener(enabled ? this : null);
        if (enabled) {
            apply();
        } else {
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A bar came back (for example after a tap): hide it again.
        if (enabled && (visibility & hiddenFlags) != hiddenFlags) {
            apply();
        }
    }

    private void apply() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        for (int i = 0; i < steps.size(); i++) {
            int level = steps.valueAt(i);
            if (level >= 0 && level < LEVEL_FLAGS.length) {
                flags |= LEVEL_FLAGS[level];
            }
        }
        hiddenFlags = flags & (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        root.setSystemUiVisibility(flags);
    }
}
