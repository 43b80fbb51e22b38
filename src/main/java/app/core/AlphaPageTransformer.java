/*
 * Fades each pager page by using its offset from the current page directly as the view's alpha.
 */
package app.core;

import android.support.v4.view.ViewPager;
import android.view.View;

final class AlphaPageTransformer implements ViewPager.PageTransformer {
    private WelcomeActivity activity;

    AlphaPageTransformer(WelcomeActivity a) {
        activity = a;
    }

    @Override
    public final void transformPage(View page, float position) {
        page.setAlpha(position);
    }
}
