/*
 * Completes a LocationList item from a lookup result and hands it to the detail screen. The item
 * takes the result's time zone and, as truncated ints, its three elevation values, and regionId is
 * set to 18. A missing zone is then guessed from the country with findZoneId. The progress
 * indicator is hidden, and the item is passed on only if it ends up with a zone id, together with
 * the zoneId given at construction.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;

final class TimeZoneFillCallback implements LocationLookupTask.LocationListener2
{
	private LocationList.LocationItem target;
	private String zoneId;
	private LocationDetailActivity panel;

	TimeZoneFillCallback(LocationDetailActivity panel, LocationList.LocationItem target, String zoneId)
	{
		this.panel = panel;
		this.target = target;
		this.zoneId = zoneId;
	}

	@Override
	public final void onLocationFound(LocationLookupTask.LocationInfo location)
	{
		if (location != null)
		{
			target.timeZoneId = location.timeZoneId;
			// Casting truncates toward zero: 12.9 becomes 12 and -3.7 becomes -3.
			target.rank = (int)location.elevation;
			target.rawRank = (int)location.elevationEast;
			target.score = (int)location.elevationWest;
			target.regionId = 18;
		}

		if (TextUtils.isEmpty(target.timeZoneId) && location != null)
			target.timeZoneId = ((TimeZoneAdapter2)panel.timeZoneSpinner.getAdapter()).findZoneId(location.countryCode, target.longitude, target.latitude);

		panel.findViewById(R.id.locationProgress).setVisibility(View.GONE);

		// A null result leaves the item's earlier zone id as it was; if that is empty, nothing is
		// selected.
		if (!TextUtils.isEmpty(target.timeZoneId))
			panel.onLocationSelected(zoneId, target);
	}
};
