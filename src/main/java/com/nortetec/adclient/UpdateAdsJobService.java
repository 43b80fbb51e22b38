package com.nortetec.adclient;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.core.AdClientSettings;
import app.core.BannerDownloader;
import app.core.UpdateAdsTask;

/** The periodic ad update (job 3): runs UpdateAdsTask in the background, which finishes the job. */
public class UpdateAdsJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        if (!AdClientSettings.isReady()) {
            return false;
        }
        new Thread(new UpdateAdsTask(new BannerDownloader(), getApplicationContext(), this, params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
