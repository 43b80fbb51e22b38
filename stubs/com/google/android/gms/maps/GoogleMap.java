/*
 * Stand-in for Google Maps (Play services maps v2), which needs Google's servers and the Play
 * services app. It keeps the camera, the markers and the listeners the app sets; SupportMapFragment's
 * view draws them, turns a tap into a map click and shows the my-location button and info window.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    boolean myLocationEnabled;
    OnMapClickListener mapClickListener;
    OnMyLocationButtonClickListener myLocationButtonClickListener;
    InfoWindowAdapter infoWindowAdapter;
    /** The shown info window's marker, or null. */
    Marker infoWindowMarker;
    /** The fragment's view while it exists; it redraws on every change. */
    SupportMapFragment.MapView view;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Moves at once; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = update.zoom;
        changed();
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        changed();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    @Override
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = markers.contains(marker) ? marker : null;
        changed();
    }

    private void changed() {
        if (view != null)
            view.update();
    }
}
