/*
 * Android service whose onBind returns a new OpenUdidBinder built with this service instance.
 */
package com.nortetec.adclient.OpenUDID;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.OpenUdidBinder;

public class OpenUDID_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new OpenUdidBinder(this);
    }

}
