/*
 * Registers this device's location record with the AdClient server on the calling thread. It posts
 * the device and new UUIDs, advertiser id, OS variant and version, app and library versions and
 * language code to /clientlocation/register through HttpUtil.postForCode, and calls
 * onLocationRegistered only on HTTP 200.
 */
package app.core;

import android.content.ContentValues;
import android.os.Build;

import java.util.Locale;

final class RegisterLocationRunnable implements Runnable {
    private String deviceUuid;
    private String newUuid;
    
    RegisterLocationRunnable(final String deviceUuid, final String newUuid) {
        super();
        this.deviceUuid = deviceUuid;
        this.newUuid = newUuid;
    }
    
    @Override
    public final void run() {
        final String string = AdClientSettings.getServerUrl() + "/clientlocation/register";
        final AdClientSettings adClient = AdClientSettings.getInstance();
        final ContentValues values = new ContentValues(10);
        values.put("deviceUuid", this.deviceUuid);
        values.put("newUuid", this.newUuid);
        values.put("advertiserId", adClient.advertiserId);
        String os;
        // BlackBerry is checked before Kindle, so a device flagged as both reports android-bb.
        if (adClient.isBlackBerry) {
            os = "android-bb";
        }
        else if (adClient.isKindle) {
            os = "android-kindle";
        }
        else {
            os = "android";
        }
        values.put("os", os);
        // The SDK level is sent as a decimal string, e.g. 28 becomes "28".
        values.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
        values.put("appName", adClient.appName);
        values.put("appVersion", adClient.appVersion);
        values.put("adclientVersion", Integer.toString(AdClientSettings.getAdClientVersion()));
        values.put("languageCode", Locale.getDefault().getLanguage());
        values.put("languageCode", Locale.getDefault().getLanguage());
        // Any status other than 200 skips onLocationRegistered.
        if (HttpUtil.postForCode(string, values, 10) == 200) {
            adClient.onLocationRegistered();
        }
    }
}
