/*
 * Page transformer that changes nothing, leaving default ViewPager paging.
 */
package app.core;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class NoOpTransformer implements ViewPager.PageTransformer {
    @Override
    public final void transformPage(final View view, final float n) {
    }
}
