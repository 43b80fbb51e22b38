/*
 * Stand-in for the AltBeacon library (org.altbeacon:android-beacon-library), which scans for
 * Bluetooth beacons on a device. BeaconManager.reportBeacons plays the scanner: the beacons that
 * the start or a test hands it go to the monitor and range notifiers.
 */
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

/** A beacon seen by the scanner: its three ids, its distance in metres and its signal strength. */
public class Beacon {
    private final List<Identifier> identifiers;
    private final double distance;
    private final int rssi;

    public Beacon(String id1, String id2, String id3, double distance, int rssi) {
        this.identifiers = Arrays.asList(Identifier.parse(id1), Identifier.parse(id2), Identifier.parse(id3));
        this.distance = distance;
        this.rssi = rssi;
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public double getDistance() {
        return distance;
    }

    public int getRssi() {
        return rssi;
    }
}
