package com.nortetec.adclient;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.core.AdClientSettings;

/**
 * The periodic token job (job 5): asks again for the app's default token and for the AdClient
 * token, whose registration with the server finishes the job.
 */
public class SetTokensJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        if (!AdClientSettings.isReady()) {
            return false;
        }
        AdClientFirebaseMessagingService service = AdClientFirebaseMessagingService.getInstance();
        service.registerToken(this, null, null);
        service.refreshToken(this, this, params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
