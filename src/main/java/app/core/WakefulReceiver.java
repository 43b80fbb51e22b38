package app.core;

import android.app.IntentService;
import android.content.Intent;

/**
 * Base of a service that handles each start command's intent in onHandleWork, one at a time on a
 * worker thread, and stops once its work is done and nothing is bound to it.
 */
public abstract class WakefulReceiver extends IntentService {
    public WakefulReceiver() {
        super("WakefulReceiver");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        onHandleWork(intent);
    }

    protected abstract void onHandleWork(Intent intent);
}
