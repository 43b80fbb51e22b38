/*
 * Stand-in for the AltBeacon library (org.altbeacon:android-beacon-library), which scans for
 * Bluetooth beacons on a device. BeaconManager.reportBeacons plays the scanner: the beacons that
 * the start or a test hands it go to the monitor and range notifiers.
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
