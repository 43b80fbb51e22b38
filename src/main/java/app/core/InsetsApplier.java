/*
 * Lets an InsetsPolicy rewrite the top system-window inset, then passes the view and the resulting
 * insets to BackgroundUtil.apply, whose result is returned.
 */
package app.core;

import android.view.View;

class InsetsApplier implements OnApplyInsetsListener {
    final InsetsPolicy insetsPolicy;

    InsetsApplier(InsetsPolicy insetsPolicy) {
        this.insetsPolicy = insetsPolicy;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        int inset = insets.getSystemWindowInsetTop();
        int modifiedInset = insetsPolicy.adjustTop(inset);
        // A new insets object is built only when the policy changed the top value; left, right and
        // bottom are copied from the incoming insets.
        if (inset != modifiedInset) {
            insets = insets.replaceSystemWindowInsets(
                    insets.getSystemWindowInsetLeft(),
                    modifiedInset,
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
        }
        return BackgroundUtil.apply(v, insets);
    }
}
