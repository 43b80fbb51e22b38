/*
 * Stand-in for Google Maps (Play services maps v2), which needs Google's servers and the Play
 * services app: a point on the map in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
