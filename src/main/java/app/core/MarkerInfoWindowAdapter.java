/*
 * Builds the body of the marker info window for MapsActivity: a bold, centred black title above
 * either grey snippet text or an indeterminate progress bar when the marker has no snippet.
 */
package app.core;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	private MapsActivity activity;
	
	MarkerInfoWindowAdapter(MapsActivity activity) 
	{
		super();
		this.activity = activity;
	}

	@Override
	public final View getInfoWindow(Marker marker) 
	{
		// Returning null keeps the map's default window frame and makes the map ask
		// getInfoContents for the inner view.
		return null;
	}

	@Override
	public final View getInfoContents(Marker marker) 
	{
		LinearLayout v = new LinearLayout(this.activity);
	    v.setOrientation(LinearLayout.VERTICAL);
	    
	    TextView title = new TextView(this.activity);
	    title.setTextColor(Color.BLACK);
	    title.setGravity(Gravity.CENTER);
	    title.setTypeface(null, Typeface.BOLD);
	    title.setText(marker.getTitle());
	    
	    View body;
	    // MapsActivity sets a null snippet on each new marker, so a fresh point shows the spinning
	    // progress bar under its coordinates.
	    if (marker.getSnippet() == null)
	    {
			ProgressBar progress = new ProgressBar(this.activity);
	    	progress.setIndeterminate(true);
			body = progress;
	    }
	    else
	    {
		    TextView snippet = new TextView(this.activity);
		    snippet.setTextColor(Color.GRAY);
		    snippet.setGravity(Gravity.CENTER_HORIZONTAL);
		    snippet.setText(marker.getSnippet());
		    body = snippet;
	    }
	    
	    v.addView(title);
	    v.addView(body);
	    
	    return v;
	}
}
