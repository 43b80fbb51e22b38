/*
 * Takes over every link navigation in an AdWebView: it notifies the view's listener, then hands
 * the URL to the shared settings instead of loading it.
 */
package app.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdWebViewClient extends WebViewClient {
    private AdWebView webView;
    private Context context;

    AdWebViewClient(AdWebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Returning true stops the WebView from loading the URL itself. The listener fires before
     * handleUrl runs.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (webView.urlLoadListener != null) {
            webView.urlLoadListener.onUrlLoaded();
        }

        AdClientSettings.getInstance().handleUrl(context, url);
        return true;
    }
}
