/*
 * Builds an AdBannerHelper's child ad view on the UI thread, loads its first ad, restarts the
 * helper's refresh loop and adds the child to the host view.
 */
package app.core;

import android.view.View;

final class AdViewCreator implements Runnable {
    private AdBannerView.AdBannerHelper helper;

    AdViewCreator(AdBannerView.AdBannerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        try {
            helper.adView = new AdBannerView2(helper.outer.getContext(), helper.attrs, helper.defStyle, helper.fillWidth);
            AdClientSettings settings = AdClientSettings.getInstance();
            helper.adView.holder = settings.getBannerController();
            helper.adView.setClickable(false);
            helper.adView.setVisibility(View.VISIBLE);
            // The pending smartListId is used for this first load only and cleared right after.
            helper.adView.loadAd(true, helper.smartListId, helper.getSmartListIds());
            helper.smartListId = -1;

            AdBannerView.AdBannerHelper current = helper;
            boolean attached = helper.attached;
            int refreshInterval = helper.refreshInterval;
            current.attached = attached;
            current.refreshInterval = refreshInterval;
            // Removing any queued run of the helper before posting keeps a single refresh loop per
            // helper.
            current.outer.removeCallbacks(current);
            if (current.adView != null) {
                current.outer.postDelayed(current, current.refreshInterval);
            }
            helper.adView.setBackgroundColor(0);
            helper.outer.addView(helper.adView);
        } catch (Exception e) {
        }
    }
}
