/*
 * Handles a pick from the country suggestion list: it moves the map camera to fit that country's
 * min/max latitude and longitude box, then leaves search mode.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class SuggestionClickListener2 implements AdapterView.OnItemClickListener
{
	private MapsActivity activity;
	
	SuggestionClickListener2(MapsActivity activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long other)
	{
		CountryAdapter.CountryEntry item = (CountryAdapter.CountryEntry)adapterView.getAdapter().getItem(position);
		LatLng topLeft, centerPoint;
		
		topLeft = new LatLng(item.maxLatitude, item.maxLongitude);
		centerPoint = new LatLng(item.centerLatitude, item.centerLongitude);
		
		// The box runs from the minimum corner as southwest to the maximum corner as northeast,
		// with no padding.
		LatLngBounds bounds = new LatLngBounds(new LatLng(item.minLatitude, item.minLongitude), topLeft);
    	// Before the map is ready the camera move is skipped, but search mode is still closed.
    	if (activity.map != null)
    		activity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    	
    	activity.setSearchMode(false);
	}
}
