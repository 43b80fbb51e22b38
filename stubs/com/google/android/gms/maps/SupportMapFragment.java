/*
 * Stand-in for Google Maps (Play services maps v2), which needs Google's servers and the Play
 * services app. The fragment's view is a plain map face: a grid of meridians and parallels every
 * 30 degrees, the markers as dots, the info window above them and, when enabled, a my-location
 * button. A tap is turned into a point (equirectangular: at zoom z the view's width spans
 * 360 / 2^z degrees times width / 256dp) and handed to the map-click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** Calls back on the main thread once the current work is done, as the real map does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }

    static final class MapView extends FrameLayout {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Button myLocationButton;
        private View infoWindow;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setWillNotDraw(false);
            setBackgroundColor(0xFFB3D1FF);
            myLocationButton = new Button(context);
            myLocationButton.setText("\u25CE");
            myLocationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's return value is ignored; the real map moves the camera to the
                    // device's location when it returns false.
                    if (MapView.this.map.myLocationButtonClickListener != null)
                        MapView.this.map.myLocationButtonClickListener.onMyLocationButtonClick();
                }
            });
            addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            update();
        }

        /** Degrees per pixel at the current zoom. */
        private double scale() {
            return 360 / Math.pow(2, map.zoom) / (256 * getResources().getDisplayMetrics().density);
        }

        float toX(double longitude) {
            return (float) (getWidth() / 2f + (longitude - map.target.longitude) / scale());
        }

        /**
         * Latitude maps linearly here, unlike the real map's Web Mercator projection, so markers
         * far from the equator sit at other heights than on a real map.
         */
        float toY(double latitude) {
            return (float) (getHeight() / 2f - (latitude - map.target.latitude) / scale());
        }

        LatLng toLatLng(float x, float y) {
            double lat = map.target.latitude - (y - getHeight() / 2f) * scale();
            double lon = map.target.longitude + (x - getWidth() / 2f) * scale();
            lat = Math.max(-90, Math.min(90, lat));
            lon = ((lon + 180) % 360 + 360) % 360 - 180;
            return new LatLng(lat, lon);
        }

        void update() {
            myLocationButton.setVisibility(map.myLocationEnabled ? VISIBLE : GONE);
            if (infoWindow != null) {
                removeView(infoWindow);
                infoWindow = null;
            }
            Marker marker = map.infoWindowMarker;
            if (marker != null) {
                View v = null;
                if (map.infoWindowAdapter != null) {
                    v = map.infoWindowAdapter.getInfoWindow(marker);
                    if (v == null)
                        v = map.infoWindowAdapter.getInfoContents(marker);
                }
                if (v == null) {
                    TextView text = new TextView(getContext());
                    text.setText(marker.getSnippet() == null ? marker.getTitle()
                            : marker.getTitle() + "\n" + marker.getSnippet());
                    v = text;
                }
                v.setBackgroundColor(Color.WHITE);
                infoWindow = v;
                // The info window is pinned to the top centre of the view, not above its marker as
                // on the real map.
                addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(0xFF6F8FBF);
            paint.setStrokeWidth(1);
            for (int d = -180; d <= 180; d += 30) {
                float x = toX(d);
                canvas.drawLine(x, 0, x, getHeight(), paint);
                if (d > -90 && d < 90) {
                    float y = toY(d);
                    canvas.drawLine(0, y, getWidth(), y, paint);
                }
            }
            paint.setColor(Color.RED);
            float r = 6 * getResources().getDisplayMetrics().density;
            for (Marker m : map.markers)
                canvas.drawCircle(toX(m.getPosition().longitude), toY(m.getPosition().latitude), r, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a finger lift is handled: there is no panning or pinch zoom, and a drag still
            // ends in a map click.
            if (event.getAction() == MotionEvent.ACTION_UP && map.mapClickListener != null)
                map.mapClickListener.onMapClick(toLatLng(event.getX(), event.getY()));
            return true;
        }
    }
}
