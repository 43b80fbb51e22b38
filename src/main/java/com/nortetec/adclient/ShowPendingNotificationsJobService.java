package com.nortetec.adclient;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.core.AdClientSettings;
import app.core.MessageManager;

/** The periodic message job (job 1): posts the pushed messages that are due and arms the next. */
public class ShowPendingNotificationsJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        if (!AdClientSettings.isReady()) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageManager.rescheduleMessages(ShowPendingNotificationsJobService.this);
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
