package app.core;

import android.os.Bundle;

/** Allows processing a Bundle. */
public interface BundleProcessor {
    /**
     * May return null, and callers must handle that.
     */
    Bundle process(Bundle bundle);
}
