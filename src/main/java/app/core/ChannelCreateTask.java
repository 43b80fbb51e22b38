/*
 * Gets or creates the notification channel for an id on a background thread. Back on the main
 * thread it always passes the result to the messaging service's sync method, with no check for
 * changes.
 */
package app.core;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.AsyncTask;

import com.nortetec.adclient.AdClientFirebaseMessagingService;

public final class ChannelCreateTask extends AsyncTask {
    private Context context;
    private String channelId;

    public ChannelCreateTask(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return AdClientFirebaseMessagingService.getOrCreateChannel(this.context, this.channelId);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Receives whatever getOrCreateChannel returned in doInBackground.
        NotificationChannel loadedChannel = (NotificationChannel) result;
        AdClientFirebaseMessagingService.syncChannelAndGetId(this.context, loadedChannel);
    }
}
