/*
 * Stand-in for Crashlytics (Fabric crash reporting), which needs the maker's servers. It keeps the
 * members the app calls: the kit is built and started through Fabric.with, and reported
 * exceptions, keys and the user id go to the device log instead of a server.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static Crashlytics instance;
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** The kit that Fabric.with started, or null before that. */
    public static Crashlytics getInstance() {
        return instance;
    }

    /** Called by Fabric.with for each kit it starts. */
    public static void start(Crashlytics kit) {
        instance = kit;
    }

    public static void logException(Throwable throwable) {
        if (instance != null && !instance.core.disabled) {
            Log.w("Crashlytics", "Non-fatal exception", throwable);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (instance != null) {
            instance.core.setString("user_identifier", identifier);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
