/*
 * A WebView that, when built, stores a cookie carrying the advertiser id for the ad host and
 * installs a client that takes over link loads. An optional listener, held in a package-visible
 * field, is told by that client whenever a link is followed.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class AdWebView extends WebView {
    /**
     * Package-visible so AdWebViewClient can read it directly; null means nobody is notified.
     */
    AdWebView.OnUrlLoadListener urlLoadListener;

    public AdWebView(Context context) {
        super(context);
        this.init(context);
    }

    public AdWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init(context);
    }

    public AdWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.init(context);
    }

    /**
     * Every constructor calls this. Any exception from the cookie step is swallowed, so the client
     * is still installed even if the cookie manager or the settings lookup throws.
     */
    private void init(Context context) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = "aid=" + AdClientSettings.getInstance().advertiserId + "; domain=adhost.example";
            String host = "adhost.example";
            cookieManager.setCookie(host, cookie);
        } catch (Exception ignored) {
        }

        AdWebViewClient client = new AdWebViewClient(this, context);
        this.setWebViewClient(client);
    }

    public void setOnUrlLoadListener(AdWebView.OnUrlLoadListener listener) {
        this.urlLoadListener = listener;
    }

    public interface OnUrlLoadListener {
        void onUrlLoaded();
    }
}
