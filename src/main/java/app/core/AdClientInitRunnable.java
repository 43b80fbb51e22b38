/*
 * Performs the AdClient start-up sequence on whatever thread runs it. It first asks the optional
 * options provider for app options, lets AdClientSettings consume the keys it recognises and
 * passes the rest to setOptions. It then writes the current AdSettings to preferences, applies and
 * refreshes settings, requests Firebase tokens when the stored ones are missing or stale, and
 * finally schedules periodic tasks. TimingTracer calls, keyed by name, wrap the stages.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.nortetec.adclient.AdClientFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Set;

final class AdClientInitRunnable implements Runnable {
    private AdClientSettings adClient;

    AdClientInitRunnable(final AdClientSettings adClient) {
        super();
        this.adClient = adClient;
    }
    
    @Override
    public final void run() {
        TimingTracer.startTracing("AdClient init runnable");
        // Without an options provider the whole options step is skipped and setOptions is never
        // called.
        if (this.adClient.optionsProvider != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("OPTION", "GET_OPTIONS");
            TimingTracer.startTracing("getAppData");
            final Bundle process = this.adClient.optionsProvider.process(bundle);
            TimingTracer.stopTracing("getAppData");
            // A null result skips consumption but still reaches setOptions as null.
            if (process != null) {
                final Set<String> keySet = process.keySet();
                final ArrayList<String> list = new ArrayList<String>();
                for (final String s : keySet) {
                    if (this.adClient.consumeOption(s, process.get(s))) {
                        list.add(s);
                    }
                }
                // Consumed keys are collected first and removed in a second pass, so the Bundle is
                // not changed while its key set is being iterated; setOptions then sees only the
                // keys nobody consumed.
                for (final String s2 : list) {
                    process.remove(s2);
                }
            }
            TimingTracer.startTracing("setOptions");
            this.adClient.setOptions(process);
        }
        final AdSettings settings = this.adClient.settings;
        // apply saves to disk asynchronously, but the in-memory preferences are updated at once,
        // so reads that follow see these values.
        final SharedPreferences.Editor edit = AdClientSettings.getPreferences(this.adClient.context).edit();
        edit.putInt("DISCLOSURE_AGREED", settings.disclosureAgreed);
        edit.putString("JSON_ADDRESS", settings.jsonAddress);
        edit.putBoolean("BLUETOOTH_DISABLED", settings.bluetoothDisabled);
        edit.putBoolean("SHUL_ALERT_ENABLED", settings.shulAlertEnabled);
        edit.putBoolean("SHUL_AUTO_SILENCE_ENABLED", settings.shulAutoSilenceEnabled);
        edit.putString("BROADCAST_RECEIVER", settings.broadcastReceiver);
        edit.putInt("NOTIFICATION_ICON", settings.notificationIcon);
        edit.putString("BLOCKED_NOTIFICATION", settings.blockedNotification);
        edit.apply();
        AdClientSettings.applySettings(this.adClient);
        AdClientSettings.refreshState(this.adClient);
        if (TextUtils.isEmpty(this.adClient.context.getSharedPreferences("adclient", 0).getString("DEFAULT_TOKEN", ""))) {
            AdClientFirebaseMessagingService.getInstance().registerToken(this.adClient.context, null, null);
        }
        // Refresh the AdClient token when missing or older than a week
        if (TextUtils.isEmpty(this.adClient.context.getSharedPreferences("adclient", 0).getString("ADCLIENT_TOKEN", "")) || AdClientSettings.getLastTokenTime(this.adClient) < System.currentTimeMillis() - 604800000L) {
            AdClientFirebaseMessagingService.getInstance().refreshToken(this.adClient.context, null, null);
        }
        final AdClientSettings handler = this.adClient;
        // The scheduler is created only on the first run and reused on later runs.
        if (handler.taskScheduler == null) {
            handler.taskScheduler = new PeriodicTasksManager();
        }
        handler.taskScheduler.schedulePeriodicTasks(this.adClient.context, 2);
        TimingTracer.stopTracing("AdClient init runnable");
    }
}
