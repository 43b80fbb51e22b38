package app.core;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.nortetec.adclient.SetTokensJobService;
import com.nortetec.adclient.ShowPendingNotificationsJobService;
import com.nortetec.adclient.UpdateAdsJobService;

import java.util.Iterator;
import java.util.List;

/** Manages the creation and execution of our periodic tasks. */
public final class PeriodicTasksManager {
    /** Condensed log tag. */
    public static String logTag = "PeriodicTasksManager";
    /** The context to use. */
    private Context context;
    /** Our type code. */
    private int typeCode;

    /** Schedules the AdClient messaging and main periodic tasks. */
    @TargetApi(21)
    public final void schedulePeriodicTasks(Context context, int typeCode) {
        // Before API 21 there is one alarm, a minute ahead with code 999, instead of four jobs.
        if(Build.VERSION.SDK_INT < 21) {
            // JobScheduler is not available before Lollipop, so schedule an alarm instead.
            ScheduledTaskService.scheduleAlarm(context.getApplicationContext(), 
                    System.currentTimeMillis() + (60L*1000L), 
                    999, typeCode);
        } else {
            // JobScheduler tasks.
            this.context = context.getApplicationContext();
            // context and typeCode must be set before scheduleJob, which reads both.
            this.typeCode = typeCode;
            scheduleJob(3);
            scheduleJob(2);
            scheduleJob(1);
            scheduleJob(5);
        }
    }

    /** Schedules a job to run a task in the background periodically. */
    @TargetApi(21)
    private void scheduleJob(int requestCode) {
        // Do not schedule a duplicate job if the type code is 2.
        if(this.typeCode == 2 && PeriodicTasksManager.hasPendingJob(context, requestCode))
            return;
        // Build and schedule the job.
        ComponentName cn = null;
        // NETWORK_TYPE_NONE adds no network constraint. Only codes 2 and 3 wait for a network.
        int networkType = JobInfo.NETWORK_TYPE_NONE;
        switch(requestCode) {
            case 1: cn = new ComponentName(context, ShowPendingNotificationsJobService.class); break;
            case 2: cn = new ComponentName(context, PeriodicTasksJobService.class);
                networkType = JobInfo.NETWORK_TYPE_ANY; break;
            case 3: cn = new ComponentName(context, UpdateAdsJobService.class);
                networkType = JobInfo.NETWORK_TYPE_ANY; break;
            case 5: cn = new ComponentName(context, SetTokensJobService.class); break;
        }
        // The request code is the job ID, so scheduling the same code again replaces the earlier
        // job. The codes handled here are 1, 2, 3 and 5.
        JobInfo.Builder builder = new JobInfo.Builder(requestCode, cn);
        // Every 12 hours, with 2 hours of flex where supported.
        if(Build.VERSION.SDK_INT >= 24)
            builder.setPeriodic(43200000L, 7200000L);
        else            
            builder.setPeriodic(43200000L);
        builder.setRequiredNetworkType(networkType);
        PersistableBundle pb = new PersistableBundle();
        pb.putInt("requestCode", requestCode);
        // Both codes travel in the extras so the running job can see which schedule started it.
        pb.putInt("typeCode", typeCode);
        builder.setExtras(pb);
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Unless typeCode is 2, this replaces any pending job with the same ID.
        jobScheduler.schedule(builder.build());
    }

    /** Returns true if there is a pending job with this request code. */
    private static boolean hasPendingJob(Context context, int requestCode) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = null;
        try {
            // If the query throws, that is treated as no pending job, so the job is scheduled.
            jobs = jobScheduler.getAllPendingJobs();
        }
        catch(Exception e) {
        }
        if(jobs == null) return false;
        Iterator<JobInfo> iterator = jobs.iterator();
        while(iterator.hasNext())
            if(iterator.next().getId() == requestCode) return true;
        return false;
    }
}
