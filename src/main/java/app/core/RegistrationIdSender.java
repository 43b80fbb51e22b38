/*
 * Posts this device's registration data to the server's register endpoint and saves the time of a
 * successful send in preferences. The uuid and code come from the constructor; all other values
 * come from the shared settings singleton and the platform. When built with a job service, it ends
 * that job after the attempt, whether or not the post succeeded.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;

import com.nortetec.adclient.AdClientFirebaseMessagingService;

import java.util.Locale;

public final class RegistrationIdSender implements Runnable {
    private AdClientFirebaseMessagingService messagingService;
    private String deviceUuid;
    private String registrationCode;
    private JobService jobService;
    private Parcelable jobParams;

    public RegistrationIdSender(AdClientFirebaseMessagingService service, String uuid, String code, JobService jobService, Parcelable params) {
        messagingService = service;
        deviceUuid = uuid;
        registrationCode = code;
        this.jobService = jobService;
        jobParams = params;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final void run() {
        AdClientSettings settings = AdClientSettings.getInstance();
        String url = AdClientSettings.getServerUrl() + "/clientlocation/register";
        // The unboxing cast throws if USER_LEVEL is missing or is not an Integer.
        int userLevel = (Integer) settings.getSettings(true).getValue("USER_LEVEL");
        ContentValues values = new ContentValues(10);
        values.put("deviceUuid", this.deviceUuid);
        values.put("advertiserId", settings.advertiserId);
        values.put("registrationCode", this.registrationCode);
        // When both flags are set, the BlackBerry flag wins over Kindle.
        values.put("os", settings.isBlackBerry ? "android-bb" : (settings.isKindle ? "android-kindle" : "android"));
        values.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
        values.put("appName", settings.appName);
        values.put("appVersion", Integer.valueOf(settings.appVersion));
        values.put("adclientVersion", Integer.toString(AdClientSettings.getAdClientVersion()));
        values.put("languageCode", Locale.getDefault().getLanguage());
        values.put("userLevel", String.valueOf(userLevel));
        int statusCode;
        // Only status 200 counts as sent. Any other code is logged as an error, and the post is
        // not retried here.
        boolean sent = (statusCode = HttpUtil.postForCode(url, values, 10)) == 200;
        if (sent) {
            SharedPreferences prefs = AdClientSettings.getPreferences(settings.context);
            SharedPreferences.Editor editor = prefs.edit();
            // Written only after a successful send, so a failed attempt keeps the previous
            // timestamp.
            editor.putLong("LAST_TIME_REG_ID_SENT", System.currentTimeMillis());
            editor.apply();
            Logger.info("ACFirebaseMsgService", "AdClient registration id sent successfully!");
        } else {
            Logger.error("ACFirebaseMsgService", "Failed to send AdClient registration id! Error code: " + statusCode);
        }

        // A null jobService means the code is not running as a job. Passing false to jobFinished
        // asks for no reschedule, even after a failed send. jobParams must be a JobParameters, or
        // the cast throws.
        if (this.jobService != null) {
            this.jobService.jobFinished((JobParameters) this.jobParams, false);
        }
    }
}
