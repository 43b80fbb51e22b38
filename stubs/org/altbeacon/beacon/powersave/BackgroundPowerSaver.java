/*
 * Stand-in for the AltBeacon library (org.altbeacon:android-beacon-library), which scans for
 * Bluetooth beacons on a device. BeaconManager.reportBeacons plays the scanner: the beacons that
 * the start or a test hands it go to the monitor and range notifiers.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

/** Slows scanning while the app is in the background; the stand-in's scanner has no pace to change. */
public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
