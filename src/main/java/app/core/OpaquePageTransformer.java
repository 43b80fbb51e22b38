/*
 * Page transformer that keeps each page it is given fully opaque, whatever its scroll position.
 */
package app.core;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class OpaquePageTransformer implements ViewPager.PageTransformer {
    @Override
    public final void transformPage(View view, float position) {
        view.setAlpha(1.0f);
    }
}
