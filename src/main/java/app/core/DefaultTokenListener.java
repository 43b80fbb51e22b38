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

/** Receives the default Firebase token for the host app. */
public final class DefaultTokenListener implements OnCompleteListener<InstanceIdResult> {
    /** The messaging service */
    private AdClientFirebaseMessagingService service;

    /** The calling context */
    private Context context;

    /** The job service instance, if this is running from a job service task */
    private SetTokensJobService jobService;

    /** The job parameters, if this is running from a job service task */
    private JobParameters jobParameters;

    /** Initialize the token listener */
    public DefaultTokenListener(final AdClientFirebaseMessagingService service, final Context context, final SetTokensJobService jobService, final JobParameters jobParameters) {
        this.service = service;
        this.context = context;
        this.jobService = jobService;
        this.jobParameters = jobParameters;
    }

    @Override
    public final void onComplete(final Task<InstanceIdResult> task) {
        // getResult on a failed task can throw. The catch keeps that from escaping, and a null
        // result is recorded as "Error".
        if (context != null && AdShareUtils.hasMarketApp(context)) {
            try  {
                Crashlytics.getInstance().core.setString("firebase_app_token", task.getResult() != null ? task.getResult().getToken() : "Error");
            } catch (Exception ignored) {
                // Ignore any errors here
            }
        }
        // On failure the host is told via onTokenRequestFailed. On success the token is stored and
        // broadcast.
        if (!task.isSuccessful()) {
            final Exception exception = task.getException();
            Logger.error("Firebase", "App getInstanceId failed", exception);
            Crashlytics.logException(new Throwable("App getInstanceId failed", exception));
            AdClientFirebaseMessagingService.onTokenRequestFailed(context);
        } else {
            final String token = task.getResult().getToken();
            if (context != null && AdShareUtils.hasMarketApp(context)) {
                try {
                    Crashlytics.getInstance().core.setString("firebase_app_token", token);
                } catch (Exception ignored) {
                    // Ignore any errors here
                }
            }
            // Uses the handler's context, so storing works even when context is null.
            // AdClientInitRunnable reads DEFAULT_TOKEN from this "adclient" file to decide whether
            // to register.
            SharedPreferences.Editor prefs = AdClientSettings.getInstance().context.getSharedPreferences("adclient", 0).edit();
            prefs.putString("DEFAULT_TOKEN", token).apply();
            AdClientFirebaseMessagingService.broadcastToken(context, token);
        }

        // Reached on both paths. false asks the system not to reschedule.
        if (jobService != null) {
            // Tell Android the task is done
            jobService.jobFinished(jobParameters, false);
        }
    }
}
