/*
 * WorkManager worker whose doWork, which WorkManager runs on a background thread, hands the
 * application context to ac.t and then returns a new Zy built from aQ.q.
 */
package com.nortetec.hebdate.appwidget;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import o.ZP;
import o.Zy;
import o.aQ;
import o.ac;

public class HebDateBarNotificationWorker extends Worker {

    public HebDateBarNotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public final ZP doWork() {
        Context ctx = getApplicationContext();
        ac.t(ctx);
        return new Zy(aQ.q);
    }

}
