package app.core;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.text.TextUtils;

/** The periodic client job: sends this device's registration with its AdClient token again. */
final class Geocoder {
    private Geocoder() {
    }

    /**
     * Starts the registration in the background, which finishes the job; returns null, with nothing
     * started, while no AdClient token is stored yet.
     */
    static Thread runJob(JobService service, Context context, JobParameters params) {
        String token = AdClientSettings.getPreferences(context).getString("ADCLIENT_TOKEN", "");
        if (TextUtils.isEmpty(token)) return null;
        String uuid = AdClientSettings.getInstance().getDeviceUuid();
        Thread thread = new Thread(new RegistrationIdSender(null, uuid, token, service, params));
        thread.start();
        return thread;
    }
}
