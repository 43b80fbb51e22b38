/*
 * Keeps the bound flag and service Messenger on AdClientSettings in step with the service binding:
 * connecting wraps the binder in a Messenger and sets the flag, disconnecting clears both, so
 * callers can check serviceBound before sending messages.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

final class AdClientServiceConnection implements ServiceConnection {
    private AdClientSettings adClient;

    AdClientServiceConnection(final AdClientSettings adClient) {
        super();
        this.adClient = adClient;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.adClient.serviceBound = true;
        this.adClient.serviceMessenger = new Messenger(binder);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.adClient.serviceBound = false;
        this.adClient.serviceMessenger = null;
    }
}
