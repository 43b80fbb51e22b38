/*
 * Base job service whose default start reports no background work, while its stop asks the
 * scheduler to reschedule.
 */
package app.core;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;

public abstract class PeriodicJobService extends JobService {
    /** A list of tasks. */
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /** Whether we are running. */
    private boolean running = true;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the scheduler the job is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
