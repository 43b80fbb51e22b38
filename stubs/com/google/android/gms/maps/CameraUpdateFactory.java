/*
 * Stand-in for Google Maps (Play services maps v2): makes the camera moves that GoogleMap applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Centres the area and zooms so that its larger side fills the world width seen at zoom 0
     * halved once per level (the padding is not applied).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
        double lon = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
        double span = Math.max(Math.abs(bounds.northeast.latitude - bounds.southwest.latitude),
                Math.abs(bounds.northeast.longitude - bounds.southwest.longitude));
        float zoom = span <= 0 ? 10 : (float) Math.max(0, Math.min(20,
                Math.floor(Math.log(360 / span) / Math.log(2))));
        return new CameraUpdate(new LatLng(lat, lon), zoom);
    }
}
