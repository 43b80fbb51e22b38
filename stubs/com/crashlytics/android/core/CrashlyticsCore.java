/*
 * Stand-in for the core kit of Crashlytics (Fabric crash reporting), which needs the maker's
 * servers. It keeps the custom keys that the app sets and logs them instead of uploading them.
 */
package com.crashlytics.android.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {
    public final boolean disabled;
    private final Map<String, String> keys = new HashMap<>();

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void setString(String key, String value) {
        if (disabled) {
            return;
        }
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.i("Crashlytics", key + " = " + value);
    }

    /** The custom keys set so far. */
    public String getString(String key) {
        synchronized (keys) {
            return keys.get(key);
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
