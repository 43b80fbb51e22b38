/*
 * Runs a scheduled job that sends the device location through LocationSender, but only once
 * AdClient is ready.
 */
package com.nortetec.adclient;

import android.app.job.JobParameters;
import android.util.Log;

import common.AdClient;
import common.BaseJobService;
import common.Constants;
import common.LocationSender;

public class SendLocationJobService extends BaseJobService
{
    @Override
    public boolean onStartJob(JobParameters params) {
        if (!AdClient.isReady()) {
            Log.e(Constants.TAG, "PeriodicTasksJobService launched without AdClient being ready.");
            // Returning false tells the scheduler the job is already finished.
            return false;
        }

        LocationSender.sendLocation(this, this, params);
        // Returning true marks the job as still running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
