package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for the WebView-based banner that intercepts link clicks.
 * Routes ad-related URLs internally and opens external URLs in the default browser.
 */
final class BannerWebViewClient extends WebViewClient {
    /**
	 * AdBannerView2 in which the webview with this client is embedded.
	 */
    private AdBannerView2 owner;

	/**
	 * Constructor which assigns the banner.
	 * @param view - view associated with the client
	 */
	BannerWebViewClient( AdBannerView2 view ) {
		super();
		this.owner = view;
	}

	/**
	 * Handles URL interception for the banner WebView. Tracks the click,
	 * opens market links, routes ad domains through AdActionHandler and
	 * opens other URLs in the device browser.
	 *
	 * param view The WebView requesting the navigation
	 * param url  The URL being loaded
	 * returns true if the URL was handled
	 */
	@Override
	public final boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		// The banner shown in this WebView is stored under R.id.TagCurrentAd and is read again below.
		AdEntry bannerInfo = (AdEntry) view.getTag( R.id.TagCurrentAd );
		boolean success = false;
        
        // Every navigation is counted before the URL is examined, including links that later fail
        // to open.
        owner.tracker.recordEvent( bannerInfo, 2 );
        owner.getContext().getApplicationContext( );
        BaseBannerStore.reportAdEvent( (AdEntry) view.getTag( R.id.TagCurrentAd ), BaseBannerStore.clickAction );
		
		String domain = url;
		
        try {
            String hostName = Uri.parse(url).getHost();
            String[] fields = hostName.split("\\.");
            domain = fields[fields.length - 2] + "." + fields[fields.length - 1];
            domain = domain.toLowerCase();
        } catch (Exception e) {
        }
        
        // market: links are checked before the domain, so they never reach AdActionHandler.
        if ( url.startsWith( "market:" ) )
        {
            PackageManager packageManager = owner.getContext().getPackageManager( );
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            if ( intent.resolveActivity( packageManager ) == null )
            {
                url = url.replace( "market://", "https://play.google.com/store/apps/" );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            }
            // The rewritten link can still fail to resolve. The failure is logged and the method
            // returns false.
            try
            {
                owner.getContext().startActivity(intent);
				success = true;
            } catch ( ActivityNotFoundException ex )
            {
                Logger.error("AdClientBanner", "Failed to launch: " + url + " | Got " + ex.toString());
				success = false;
            }
        }
        else
        {
            // Same two-label match as AdWebViewClient2, so subdomains of these domains also go to
            // AdActionHandler.
            if (domain.equals("brandonecity.example")
                    || domain.equals("makerone.example")
                    || domain.equals("brandtwo.example")
                    || domain.equals("brandone.example"))
            {
                AdClientSettings.getInstance().handle( owner.getContext(), url );
				success = true;
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.putExtra("ID", 0);
                intent.putExtra("ADAPTER_TYPE", 3);
                if ( intent.resolveActivity( owner.getContext().getPackageManager( ) ) != null )
                {
                    owner.getContext().startActivity( intent );
					success = true;
                }
                else
                {
                    String theURI = url;
                    String value = theURI.substring( theURI.indexOf( "=" ) + 1 );
                    theURI = "adclient://=" + value;
                    AdClientSettings.getInstance().handle( owner.getContext(), theURI );
					// AdActionHandler has received the URL, so the WebView does not load it.
					success = true;
                }
            }
        }
		
		// True means the navigation was handled here; false lets the WebView load the URL.
		return success;
	}
}
