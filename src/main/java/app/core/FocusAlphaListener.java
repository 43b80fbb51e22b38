package app.core;

import android.view.View;

/** Makes the ad banner more transparent while it has focus. */
final class FocusAlphaListener implements View.OnFocusChangeListener {
    private AdBannerView2 banner;
    
    /** Constructor.
     * @param banner The ad banner. */
    FocusAlphaListener(AdBannerView2 banner) {
        this.banner = banner;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // This listener is only attached on devices without a touchscreen. Focus halves the
        // banner's opacity.
        banner.setAlpha(hasFocus ? (float)0.5 : (float)1.0);
    }
}
