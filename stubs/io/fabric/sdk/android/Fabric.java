/*
 * Stand-in for Fabric, the kit loader of Crashlytics crash reporting, which needs the maker's
 * servers. with() starts the given Crashlytics kits on this machine.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            Crashlytics.start(kit);
        }
        return new Fabric();
    }
}
