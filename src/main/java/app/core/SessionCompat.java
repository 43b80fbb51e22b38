/*
 * Defines the Callback contract and wraps an implementation in a CallbackBridge, which create
 * returns as a plain Object.
 */
package app.core;

import android.os.Bundle;

import java.util.List;

class SessionCompat {

    interface Callback {
        List<Object> getChildren(String str, int i);

        Object getExtra(int i);

        Object getItemAt(int i);

        boolean onCommand(int i, int i2, Bundle bundle);
    }

    public static Object create(Callback callback) {
        return new CallbackBridge(callback);
    }
}
