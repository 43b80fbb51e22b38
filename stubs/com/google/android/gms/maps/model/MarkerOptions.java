/*
 * Stand-in for Google Maps (Play services maps v2): what GoogleMap.addMarker places.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
