package app.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nortetec.adclient.WebviewActivity;

/**
 * WebViewClient for popup ad WebViews that intercepts link clicks.
 * Keeps the ad's own domains in the WebView and opens other URLs externally.
 */
public final class AdWebViewClient2 extends WebViewClient
{
    private WebviewActivity activity;

    /**
     * Constructor which assigns the WebViewActivity.
     * 
     * @param activity WebviewActivity which this WebViewClient redirects to
     */
    public AdWebViewClient2( WebviewActivity activity )
    {
        super();
        this.activity = activity;
    }

    /**
     * Called when the WebView attempts to load a new URL.
     * Lets the WebView load URLs of the known ad domains and
     * opens any other URL in an external app, showing a toast
     * when no app can handle it.
     *
     * @param view The WebView requesting the navigation
     * @param url  The URL being loaded
     * @return true if the URL was handled
     */
    @Override
    public final boolean shouldOverrideUrlLoading( WebView view, String url )
    {
    	// If parsing fails, for example for a URL with no host, domain keeps the whole URL. That
    	// never equals a listed domain, so the link opens externally.
    	String domain = url;
    	
        try {
            String hostName = Uri.parse(url).getHost();
            String[] fields = hostName.split("\\.");
            // Only the last two labels are kept. "ads.brandone.example" becomes
            // "brandone.example", so any subdomain of a listed domain also stays in the WebView.
            domain = fields[fields.length - 2] + "." + fields[fields.length - 1];
            domain = domain.toLowerCase();
        } catch (Exception e) {
        }
        
        // Open within app:
        if ( (domain.equals("brandonecity.example")) ||
        	 (domain.equals("makerone.example")) ||
        	 (domain.equals("brandtwo.example")) ||
        	 (domain.equals("brandone.example")))
        {
            // Returning false lets the WebView load the URL itself.
            return false;
        } else {
            // Open externally
        	Intent intent = new Intent( Intent.ACTION_VIEW );
            Uri data = Uri.parse( url );
            intent.setData( data );
            // Without this check, startActivity would throw ActivityNotFoundException when no app
            // handles the URL.
            if ( intent.resolveActivity( activity.getPackageManager( ) )  != null )
                activity.startActivity( intent );
            else
                Toast.makeText( activity, activity.getString( R.string.errorToast ), Toast.LENGTH_SHORT )
                        .show( );

        	// Returns true even when only the toast was shown, so the WebView never loads external
        	// URLs.
        	return true;
        }
    }
}
