/*
 * Stand-in for the AltBeacon library (org.altbeacon:android-beacon-library), which scans for
 * Bluetooth beacons on a device. BeaconManager.reportBeacons plays the scanner: the beacons that
 * the start or a test hands it go to the monitor and range notifiers.
 */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One per application. Consumers bind to it and add notifiers; reportBeacons is one scan: it tells
 * the monitor notifiers which monitored regions were entered or left, then hands each ranged region
 * the reported beacons that match it. Like the library's scanner it calls the notifiers on the
 * calling thread, which should not be the main one.
 */
public class BeaconManager {
    private static BeaconManager instance;
    private final Context context;
    private final List<BeaconParser> beaconParsers = new ArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<MonitorNotifier> monitorNotifiers = new ArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<>();
    private final List<Region> monitoredRegions = new ArrayList<>();
    private final List<Region> rangedRegions = new ArrayList<>();
    private final Set<Region> regionsInside = new HashSet<>();
    private long backgroundBetweenScanPeriod;
    private long foregroundBetweenScanPeriod;
    private boolean backgroundMode;

    private BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    /** True when Bluetooth is on; throws when the device has no Bluetooth LE. */
    public boolean checkAvailability() throws BleNotAvailableException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setBackgroundBetweenScanPeriod(long period) {
        backgroundBetweenScanPeriod = period;
    }

    public void setForegroundBetweenScanPeriod(long period) {
        foregroundBetweenScanPeriod = period;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /** Binds the consumer and tells it on the main thread that scanning is ready. */
    public void bind(final BeaconConsumer consumer) {
        synchronized (this) {
            if (consumers.contains(consumer)) return;
            consumers.add(consumer);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    /** Unbinds the consumer; with none left, all monitoring and ranging stop. */
    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            monitoredRegions.clear();
            rangedRegions.clear();
            regionsInside.clear();
            monitorNotifiers.clear();
            rangeNotifiers.clear();
        }
    }

    public synchronized void addMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.add(notifier);
    }

    public synchronized void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public synchronized boolean removeMonitorNotifier(MonitorNotifier notifier) {
        return monitorNotifiers.remove(notifier);
    }

    public synchronized boolean removeRangeNotifier(RangeNotifier notifier) {
        return rangeNotifiers.remove(notifier);
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        monitoredRegions.add(region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        regionsInside.remove(region);
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    /**
     * One scan that saw these beacons; like a real scan it sees nothing while no consumer is bound
     * or Bluetooth is missing or off.
     */
    public void reportBeacons(Collection<Beacon> beacons) {
        try {
            if (!checkAvailability()) return;
        } catch (BleNotAvailableException e) {
            return;
        }
        List<MonitorNotifier> monitors;
        List<Region> monitored;
        synchronized (this) {
            if (consumers.isEmpty()) return;
            monitors = new ArrayList<>(monitorNotifiers);
            monitored = new ArrayList<>(monitoredRegions);
        }
        for (Region region : monitored) {
            boolean inside = false;
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) inside = true;
            }
            boolean wasInside;
            synchronized (this) {
                wasInside = regionsInside.contains(region);
                if (inside) regionsInside.add(region);
                else regionsInside.remove(region);
            }
            if (inside == wasInside) continue;
            for (MonitorNotifier notifier : monitors) {
                if (inside) notifier.didEnterRegion(region);
                else notifier.didExitRegion(region);
                notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
        List<RangeNotifier> rangers;
        List<Region> ranged;
        synchronized (this) {
            rangers = new ArrayList<>(rangeNotifiers);
            ranged = new ArrayList<>(rangedRegions);
        }
        for (Region region : ranged) {
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) matching.add(beacon);
            }
            for (RangeNotifier notifier : rangers) {
                notifier.didRangeBeaconsInRegion(matching, region);
            }
        }
    }
}
