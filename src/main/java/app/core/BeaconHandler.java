package app.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Takes the ad client's messages to the bound BeaconService. Message 1 (the client's settings were
 * applied again) makes sure the service's beacon watch is running.
 */
final class BeaconHandler extends Handler {
    private BeaconService service;

    BeaconHandler(BeaconService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            service.startService(new Intent(service, BeaconService.class));
        } else {
            super.handleMessage(msg);
        }
    }
}
