package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * Shows one HTML banner in a WebView. JavaScript is enabled, and each reload fetches the banner
 * again from holder.
 */
public final class AdBannerView2 extends WebView {
	private boolean tablet;
	private String adSize;
    private boolean fillWidth;
	BannerTrackerFlusher tracker;
	private AdEntry currentAd;
	private long loadTime;
	private String logTag;
	HtmlBannerAd holder;
	
	/** Constructor called by Java code. */
	public AdBannerView2(Context context) {
		super(context);
		logTag = "AdClientBanner";
		this.loadTime = 0;
		this.configure(false);
	}

	/** Constructor called by XML layout processor. */
	public AdBannerView2(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		logTag = "AdClientBanner";
		this.loadTime = 0;
		boolean fillWidth;
		try {
			// When the attribute is missing, the default -1 is returned, which is not -2. Any
			// exception here, such as a null attribute set, leaves fillWidth false.
			fillWidth = (attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "layout_width", -1) == -2);
		}
		catch(Exception e) {
			fillWidth = false;
		}
		this.configure(fillWidth);
	}

	/** Constructor called by XML layout processor. */
	public AdBannerView2(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		logTag = "AdClientBanner";
		this.loadTime = 0;
		boolean fillWidth;
		try {
			fillWidth = (attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "layout_width", -1) == -2); 
		}
		catch(Exception e) {
			fillWidth = false;
		}
		this.configure(fillWidth);
	}

	/** Constructor called by Java code to create a particular ad size. */
	public AdBannerView2(Context context, AttributeSet attributeSet, int defStyle, boolean fillWidth) {
		super(context, attributeSet, defStyle);
		logTag = "AdClientBanner";
		this.loadTime = 0;
		this.configure(fillWidth);
	}
	
	/** Initializes the control. */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
    private void configure(boolean fillWidth) {
		// Track the width setting for future web fetches.
		this.fillWidth = fillWidth;
		// This is read before the edit-mode check, so tablet is set even in the layout editor.
		this.tablet = this.getResources().getBoolean(R.bool.uiTablet); // Is this layout configured for a tablet display?

		// Set the view's fields.
		try {
			// What is our state?
			if (this.isInEditMode()) return; // The graphical layout editor does no initialization.
			// Setup focus and click handling (only if there is no touchscreen).
			if (this.getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
				// We do not have a touch screen, make sure that focus/click works.
				this.setFocusable(true);
				this.setClickable(true);
				this.setOnFocusChangeListener(new FocusAlphaListener(this));
			}
			// Open the tracker
			tracker = new BannerTrackerFlusher();
			// This opens one count on the shared tracker. onDetachedFromWindow closes it and
			// onAttachedToWindow reopens it.
			tracker.open(getContext());
			// Configure the webview.
			this.getSettings().setJavaScriptEnabled(true);
			this.setVerticalScrollBarEnabled(false);
			this.loadTime = 0;
			// The ad size is fixed once here, and every later loadAd call requests it.
			this.adSize = getAdSizeResource(this.getContext(), this.fillWidth, this.tablet);
			this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			this.setWebViewClient(new BannerWebViewClient(this));
		} catch (Exception e) {
			// Could not initialize the control.
			Logger.error(logTag, "Error: " + e.toString());
			// If configuration fails partway, tracker, adSize or the web client may stay unset.
			currentAd = null;
			return;
		}
    }

    /** Handles the re-load requirement. */
    @SuppressLint("NewApi")
    @Override
    public final void onResume() {
		// WebView.onResume only exists from API 11.
		if (Build.VERSION.SDK_INT >= 11) super.onResume();
		// The grandparent view must be an AdBannerView; any other layout makes this cast throw.
		AdBannerView bannerView = ((AdBannerView)this.getParent().getParent());
		// The fetch is not forced, and -1 is passed as the feed id.
		this.loadAd(false, -1, bannerView.helper.getSmartListIds());
	}

	/** Returns the ad size string for the specified banner size.
	 * @param context The context.
	 * @param fillWidth Whether the banner is allowed to take up the full width.
	 * @param tablet Whether we should use the tablet sized ads.
	 * @return The string identifying the desired ad scale and size. */
	final static String getAdSizeResource(Context context, boolean fillWidth, boolean tablet) {
		// This value is returned if the resource lookup throws.
		String result = "0064_0320";
		try {
			// fillWidth takes priority over tablet.
			result = context.getResources().getString(fillWidth ? R.string.AdClientSizeFluid : (tablet ? R.string.AdClientSizeTablet : R.string.AdClientSize));
		} catch (Exception e) {}
		return result;
	}

    /** Loads an ad into the banner.
     * @param forceLoad True if a new ad should be forced regardless.
     * @param feedId The feed for which an ad is wanted.
     * @param categories The categories for which an ad is wanted. */
    public final void loadAd(boolean forceLoad, int feedId, ArrayList<Integer> categories) {
        // Get an appropriate banner, if needed.
        if (forceLoad || System.currentTimeMillis()-this.loadTime > 10*1000 || this.currentAd == null || TextUtils.isEmpty("")) {
            // The last test is always true, so a banner is requested on every call. holder must be
            // assigned before the first load.
            this.currentAd = this.holder.getBanner(this.getContext(), this.adSize, this.fillWidth, this.tablet, feedId, categories);
        }
        // Return if no banner to show.
        if (this.currentAd == null) return;
        // Load the ad.
        AdEntry theAd = this.currentAd; // Help the Java compiler.
        // Each of the four width and tablet combinations reads a different AdEntry field as the
        // HTML.
        String html = this.fillWidth ? (this.tablet ? theAd.description : theAd.imageUrl) : (this.tablet ? theAd.subtitle : theAd.title);
        // Empty markup records no event, keeps the old page and leaves loadTime unchanged.
        if (TextUtils.isEmpty(html)) return;
        // The shown event is counted before loading starts.
        this.tracker.recordEvent(this.currentAd, 1); // Shown
        // The ad is kept on the view so it can be read back from the view later.
        this.setTag(R.id.TagCurrentAd, this.currentAd);
        this.loadDataWithBaseURL("", html, "text/html", null, null);
        // loadTime only moves when a load is actually started.
        this.loadTime = System.currentTimeMillis();
    }

	@Override
	protected final void onAttachedToWindow() {
		// Attaching reopens the tracker after a detach has closed it. The layout editor gets no
		// tracker.
		if (tracker == null && !this.isInEditMode()) {
			tracker = new BannerTrackerFlusher();
			tracker.open(getContext());
		}
		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow() {
		// Closing flushes pending events. Setting the field to null lets a later attach open a
		// fresh tracker.
		if (tracker != null) tracker.close();
		tracker = null;
		super.onDetachedFromWindow();
	}
}
