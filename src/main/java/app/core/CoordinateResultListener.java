/*
 * Fills the location detail screen from a reverse-lookup result for one fixed longitude/latitude
 * pair. When the result arrives, it first fills in a missing time zone through the spinner's
 * TimeZoneAdapter2. It then builds a place label and writes the absolute coordinates with their
 * hemisphere buttons, plus the elevation and horizon values. Finally it selects the zone, and the
 * progress indicator is hidden whether or not a result came.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;

final class CoordinateResultListener implements LocationLookupTask.LocationListener2
{
	private LocationDetailActivity panel;
	private float longitude;
	private float latitude;

	CoordinateResultListener(LocationDetailActivity panel, float lng, float lat)
	{
		this.panel = panel;
		this.longitude = lng;
		this.latitude = lat;
	}

	@Override
	public final void onLocationFound(LocationLookupTask.LocationInfo location)
	{
		if (location != null)
		{
			// A zone is guessed only when the lookup gave none but did give a country; findZoneId
			// takes longitude before latitude.
			if (TextUtils.isEmpty(location.timeZoneId) && !TextUtils.isEmpty(location.countryCode))
				location.timeZoneId = ((TimeZoneAdapter2)panel.timeZoneSpinner.getAdapter()).findZoneId(location.countryCode, longitude, latitude);

			// Parts are joined with ", " and null parts are skipped: country "US", admin area
			// "NY", no locality gives "US, NY"; a null country with admin area "X" gives "X".
			String baseLocation = location.countryCode;
			if (location.adminArea != null)
				baseLocation = (baseLocation != null ? baseLocation + ", " : "") + location.adminArea;
			if (location.locality != null)
				baseLocation = (baseLocation != null ? baseLocation + ", " : "") + location.locality;

			panel.locationSearch.setLocationName(baseLocation);

			panel.latitudeInput.setText(LocationDetailActivity.formatCoordinate(Math.abs(latitude)));
			panel.latitudeHemisphere.check(latitude < 0 ? R.id.hemisphereSouth : R.id.hemisphereNorth);

			panel.longitudeInput.setText(LocationDetailActivity.formatCoordinate(Math.abs(longitude)));
			panel.elevationInput.setText(LocationDetailActivity.formatCoordinate(location.elevation));
			panel.horizonEastInput.setText(LocationDetailActivity.formatCoordinate(location.elevationEast));
			panel.horizonWestInput.setText(LocationDetailActivity.formatCoordinate(location.elevationWest));

			panel.longitudeHemisphere.check(longitude < 0 ? R.id.hemisphereWest : R.id.hemisphereEast);

			// Ids of three characters or fewer are not selected, so "UTC" or an empty id leaves
			// the spinner unchanged.
			if (location.timeZoneId != null && location.timeZoneId.length() > 3)
				panel.selectTimeZone(location.timeZoneId, latitude, longitude);
		}

		// This sits outside the null check, so the indicator also stops when the lookup failed.
		panel.findViewById(R.id.locationProgress).setVisibility(View.GONE);
	}
}
