package app.core;

import android.view.View;

/**
 * Leaves the view untouched at every position.
 */
public final class NoOpTransformer implements ViewTransformer {
    @Override
    public final void transformPage(final View view, final float n) {
    }
}
