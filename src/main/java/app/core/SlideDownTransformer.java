/*
 * Shifts each page vertically by (1 - position) times intro_slide_offset, e.g. no shift at
 * position 1 and the full offset at 0.
 */
package app.core;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class SlideDownTransformer implements ViewPager.PageTransformer {
    @Override
    public final void transformPage(final View view, final float n) {
        view.setTranslationY((1.0f - n) * view.getResources().getDimensionPixelOffset(R.dimen.intro_slide_offset));
    }
}
