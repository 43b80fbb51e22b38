/*
 * Runs a scheduled job only once the client settings are ready, and otherwise logs an error and
 * ends at once.
 */
package app.core;

import android.app.job.JobParameters;

/** A job that runs the periodic tasks. */
public class PeriodicTasksJobService extends PeriodicJobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        if(!AdClientSettings.isReady()) {
            Logger.error(PeriodicTasksManager.logTag, "PeriodicTasksJobService launched without AdClient being ready.");
            return false;
        }
        // A non-null result returns true, so the scheduler treats the job as still running in the
        // background.
        return (Geocoder.runJob(this, this, params) != null);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
