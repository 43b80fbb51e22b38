package app.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Finds the best location that the device already knows, without asking for a new fix. */
final class LocationFinder {
    private Context context;

    LocationFinder(Context context) {
        this.context = context;
    }

    /**
     * Returns the newest last-known location of the enabled providers, or null when there is none
     * or location permission is missing.
     */
    final Location getBestLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                location = null;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
