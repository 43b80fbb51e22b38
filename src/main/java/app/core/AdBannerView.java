/*
 * Hosts a lazily created ad view inside a FrameLayout and keeps the banner at a fixed aspect
 * ratio. Each constructor builds an AdBannerHelper, which reads the layout attributes, resolves
 * the ad size into a width-to-height ratio stored in a BidEntry, and turns drawing on. onMeasure
 * turns that ratio into a measured width and height, stores them back in the BidEntry, and
 * measures the child ad view at exactly that size. The first draw turns drawing off again and
 * posts an AdViewCreator, which builds the child and starts the helper's run() loop. That loop
 * reloads the ad every refreshInterval milliseconds.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.nortetec.hebdate.MainActivity;

import java.util.ArrayList;

public class AdBannerView extends FrameLayout {
    private String tag = "AdClientBanner";
    /**
     * Every constructor creates the helper, so onDraw uses it without a null check; onMeasure
     * still checks for null.
     */
    public AdBannerHelper helper;

    public AdBannerView(Context context) {
        super(context);
        this.helper = new AdBannerHelper(null, 0);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.helper = new AdBannerHelper(attrs, 0);
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.helper = new AdBannerHelper(attrs, defStyle);
    }

    /**
     * Unlike the XML constructors, fillWidth is passed in directly, and the helper also replaces
     * the layout params. True gives wrap-content width with match-parent height; false gives
     * match-parent width with wrap-content height.
     */
    public AdBannerView(MainActivity activity, boolean fillWidth, int defStyle) {
        super(activity);
        this.helper = new AdBannerHelper(fillWidth, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isMeasured = false;
        if (helper != null) {
            AdBannerHelper helperClone = helper;

            // In the layout editor the helper is dropped, so measurement falls through to
            // FrameLayout's default.
            if (helperClone.outer.isInEditMode() != false) {
                helperClone = null;
            }
            if (helperClone != null) {
                // size stays null when applyAttributes was skipped, and then the default
                // FrameLayout measuring is used.
                if (helperClone.size != null) {
                    BidEntry aspectRatio = helperClone.size;
                    // The ratio is width divided by height, so a 320x50 ad gives 6.4.
                    double aspectRatioAmount = aspectRatio.amount;

                    int maxWidth;
                    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
                    // Mode 0 is UNSPECIFIED. Treating its size as unlimited lets the ratio decide
                    // that dimension.
                    if (widthMode == 0) {
                        maxWidth = Integer.MAX_VALUE;
                    } else {
                        maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                    }
                    int maxHeight;
                    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
                    if (heightMode == 0) {
                        maxHeight = Integer.MAX_VALUE;
                    } else {
                        maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                    }

                    // Keep the banner's aspect ratio within the given constraints
                    if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY) {
                        // From here on, minBid holds the measured width and maxBid the measured
                        // height. When both are exact, they are taken as given and the ratio is
                        // ignored.
                        aspectRatio.minBid = maxWidth;
                        aspectRatio.maxBid = maxHeight;
                    }
                    else if (heightMode == MeasureSpec.EXACTLY) {
                        // With the height fixed, the width is height times ratio, capped by the
                        // available width. For example, height 100, ratio 6.4 and width limit 500
                        // give min(500, 640) = 500.
                        aspectRatio.minBid = (int)Math.min((double)maxWidth, (double)maxHeight * aspectRatioAmount);
                        aspectRatio.maxBid = maxHeight;
                    }
                    else if (widthMode == MeasureSpec.EXACTLY) {
                        // With the width fixed, the height is width divided by ratio, capped by
                        // the available height. For example, width 320 and ratio 6.4 give height
                        // 50.
                        aspectRatio.maxBid = (int)Math.min((double)maxHeight, (double)maxWidth / aspectRatioAmount);
                        aspectRatio.minBid = maxWidth;
                    }
                    else if (maxWidth > maxHeight * aspectRatioAmount) {
                        aspectRatio.maxBid = maxHeight;
                        aspectRatio.minBid = (int)((double)aspectRatio.maxBid * aspectRatioAmount);
                    } else {
                        aspectRatio.minBid = maxWidth;
                        aspectRatio.maxBid = (int)((double)aspectRatio.minBid / aspectRatioAmount);
                    }

                    // The branches above assign both values, so these checks throw only if the
                    // BidEntry leaves them null.
                    if (helperClone.size.minBid == null) {
                        throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
                    } else {
                        int spec1 = helperClone.size.minBid;
                        if (helperClone.size.maxBid == null) {
                            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
                        } else {
                            int spec2 = helperClone.size.maxBid;
                            // Because super.onMeasure is skipped on this path,
                            // setMeasuredDimension must be called here to satisfy the measure
                            // contract.
                            helperClone.outer.setMeasuredDimension(spec1, spec2);
                            if (helperClone.adView != null) {
                                if (helperClone.size.minBid == null) {
                                    throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
                                } else {
                                    // The child is measured with EXACTLY specs so the ad fills the
                                    // computed box rather than sizing itself.
                                    int childSpec1 = View.MeasureSpec.makeMeasureSpec(helperClone.size.minBid, MeasureSpec.EXACTLY);
                                    if (helperClone.size.maxBid == null) {
                                        throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
                                    } else {
                                        int childSpec2 = View.MeasureSpec.makeMeasureSpec(helperClone.size.maxBid, MeasureSpec.EXACTLY);
                                        helperClone.adView.measure(childSpec1, childSpec2);
                                    }
                                }
                            }
                            isMeasured = true;
                        }
                    }
                }
            }
            // Returning here keeps super.onMeasure from overwriting the dimensions just set.
            if (isMeasured) {
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AdBannerHelper helper = this.helper;
        // Drawing is switched off after the first pass, so this method and the post below do not
        // repeat. applyAttributes had switched drawing on for this purpose.
        helper.outer.setWillNotDraw(true);
        if (helper.adView == null) {
            // The creator is posted to the view's message queue, so it runs after the current draw
            // pass and not inside it.
            helper.outer.post(new AdViewCreator(helper));
        }
    }

    /**
     * Holds the per-view banner state and also serves as the refresh Runnable that the host view
     * posts to itself.
     */
    public final class AdBannerHelper implements Runnable {
        final AdBannerView outer = AdBannerView.this;
        public boolean initialized = false;
        /**
         * Used for the first loadAd in AdViewCreator, which then resets it to -1.
         */
        public int smartListId = -1;
        BidEntry size;
        public AdBannerView2 adView;
        /**
         * Delay in milliseconds that both run() and AdViewCreator pass to postDelayed.
         */
        int refreshInterval;
        /**
         * While false, run() returns without reposting, which ends the refresh loop.
         */
        boolean attached;
        AttributeSet attrs = null;
        boolean fillWidth = false;
        int defStyle = 0;
        /**
         * These are the views whose current ads getSmartListIds gathers; the initializer below
         * adds the host view.
         */
        private ArrayList<AdBannerView> views = new ArrayList<>();
        {
            views.add(outer);
        }

        AdBannerHelper(AttributeSet attrs, int defStyle) {
            boolean fillWidth = false;
            // A wrap-content layout_width selects the fillWidth, tall-banner variant. Any
            // exception from the lookup leaves fillWidth false.
            if (attrs != null) {
                try {
                    String androidns="http://schemas.android.com/apk/res/android";
                    // The default of -1 equals MATCH_PARENT, so a missing attribute counts as
                    // match-parent and not wrap-content.
                    int w = attrs.getAttributeIntValue(androidns, "layout_width", -1);
                    if (w == FrameLayout.LayoutParams.WRAP_CONTENT) {
                        fillWidth = true;
                    }
                } catch (Exception e) {

                }
            }
            this.applyAttributes(attrs, fillWidth, defStyle);
        }

        AdBannerHelper(boolean fillWidth, int defStyle) {
            int width = (fillWidth) ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT;
            int height = (fillWidth) ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
            LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            AdBannerView.this.setLayoutParams(lp);
            // When defStyle equals R.id.TagCurrentAd, attributes are not applied. size then stays
            // null, onMeasure uses the default path, and initialized stays false.
            if (defStyle != R.id.TagCurrentAd) {
                this.applyAttributes(null, fillWidth, 0);
            }
        }

        private void applyAttributes(AttributeSet attrs, boolean fillWidth, int defStyle) {
            this.attrs = attrs;
            this.fillWidth = fillWidth;
            this.defStyle = defStyle;
            this.initialized = true;
            // These fallback sizes (64x320 for fillWidth, 320x50 otherwise) remain when the size
            // resource can't be read or parsed.
            int width = this.fillWidth ? 64 : 320;
            int height = this.fillWidth ? 320 : 50;
            try {
                boolean adjustForTablet = AdBannerView.this.getResources().getBoolean(R.bool.uiTablet);
                // The resource string is split on "_" into width and height. Any failure in the
                // lookup, split or parse keeps the fallbacks.
                String[] adSizeParts = AdBannerView2.getAdSizeResource(AdBannerView.this.getContext(), fillWidth, adjustForTablet).split("_");
                width = Integer.parseInt(adSizeParts[0]);
                height = Integer.parseInt(adSizeParts[1]);
            } catch (Exception e) {
            }

            this.size = new BidEntry(width / (double)height);
            // Turns drawing on so the first onDraw can post the AdViewCreator.
            AdBannerView.this.setWillNotDraw(false);
        }

        /**
         * Reads the AdEntry stored under tag R.id.TagCurrentAd on each tracked ad view. Views with
         * no ad view, no entry or a negative listing id contribute nothing.
         */
        public final ArrayList<Integer> getSmartListIds() {
            ArrayList<Integer> smartListListingIds = new ArrayList<>();
            for (AdBannerView view: views) {
                AdBannerHelper subHelper = view.helper;
                AdEntry entry = null;
                if (subHelper.adView != null) {
                    entry = (AdEntry)subHelper.adView.getTag(R.id.TagCurrentAd);
                }
                int smartListId = -1;
                if (entry != null) {
                    smartListId = entry.smartListListingId;
                }
                if (smartListId >= 0) {
                    smartListListingIds.add(smartListId);
                }
            }
            return smartListListingIds;
        }

        @Override
        public final void run() {
            // Returning without reposting is what stops the loop once the banner is detached.
            if (!attached) {
                return;
            }

            // The ad reloads only while the window has focus and the ad view is shown. The repost
            // below happens regardless, so the loop keeps running while the banner is hidden.
            if (AdBannerView.this.hasWindowFocus() && adView != null && adView.isShown()) {
                ArrayList<Integer> smartListIds = this.getSmartListIds();
                adView.loadAd(true, -1, smartListIds);
            }
            AdBannerView.this.postDelayed(this, refreshInterval);
        }
    }
}
