/*
 * Stand-in for Google Maps (Play services maps v2): a marker placed on the stand-in map. Its
 * info window is built by the map's InfoWindowAdapter and shown on the map's view.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    /** The stand-in map that shows this marker's info window. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private String title;
    private String snippet;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
