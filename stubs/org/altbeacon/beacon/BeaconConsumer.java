/*
 * Stand-in for the AltBeacon library (org.altbeacon:android-beacon-library), which scans for
 * Bluetooth beacons on a device. BeaconManager.reportBeacons plays the scanner: the beacons that
 * the start or a test hands it go to the monitor and range notifiers.
 */
package org.altbeacon.beacon;

/** Told when the beacon scanner it bound to is ready. */
public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
