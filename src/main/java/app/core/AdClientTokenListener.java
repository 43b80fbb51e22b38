/*
 * Handles the result of an AdClient Firebase instance-ID request. On failure it logs and reports
 * the error and, when run from a job, finishes the job. On success it records the token with
 * Crashlytics where allowed, saves it as ADCLIENT_TOKEN and hands it, with the same job service
 * and parameters, to runSetTokensTask.
 */
package app.core;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.nortetec.adclient.AdClientFirebaseMessagingService;
import com.nortetec.adclient.SetTokensJobService;

/** Receives the AdClient Firebase token and passes it on. */
public final class AdClientTokenListener implements OnCompleteListener<InstanceIdResult> {
    /**
     * Messaging service, passed unchanged to runSetTokensTask.
     */
    private AdClientFirebaseMessagingService service;

    /** The calling context */
    private Context context;

    /** The job service instance, if this is running from a job service task */
    private SetTokensJobService jobService;

    /** The job parameters, if this is running from a job service task */
    private JobParameters jobParameters;

    /** Initialize the token listener */
    public AdClientTokenListener(final AdClientFirebaseMessagingService service, final Context context, final SetTokensJobService jobService, final JobParameters jobParameters) {
        this.service = service;
        this.context = context;
        this.jobService = jobService;
        this.jobParameters = jobParameters;
    }
    
    @Override
    public final void onComplete(final Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            final Exception exception = task.getException();
            Logger.error("Firebase", "AdClient getInstanceId failed", exception);
            Crashlytics.logException(new Throwable("AdClient getInstanceId failed, " + task.toString(), exception));
            // The job is finished only when both job objects are present; false asks the scheduler
            // not to reschedule it.
            if (jobService != null && jobParameters != null) {
                jobService.jobFinished(jobParameters, false);
            }
            return;
        }
        final String token = task.getResult().getToken();
        // Crashlytics is touched only with a non-null context and when hasMarketApp is true; any
        // exception is swallowed so the token is still saved.
        if (context != null && AdShareUtils.hasMarketApp(context)) {
            try {
                Crashlytics.getInstance().core.setString("firebase_adclient_token", token);
            } catch (Exception ignored) {
                // Ignore any errors here
            }
        }
        // Preferences come from the context of the AdClientSettings singleton, not from this
        // listener's context, so a null context does not stop the save.
        SharedPreferences.Editor prefs = AdClientSettings.getPreferences(AdClientSettings.getInstance().context).edit();
        prefs.putString("ADCLIENT_TOKEN", token).apply();
        AdClientFirebaseMessagingService.runSetTokensTask(service, token, jobService, jobParameters);
    }
}
