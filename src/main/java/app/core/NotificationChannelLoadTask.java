/*
 * Gets or creates the channel for an id off the main thread. Back on the main thread it compares
 * that channel with the one captured at construction. The messaging service sync runs only when
 * channelChanged reports a difference.
 */
package app.core;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.AsyncTask;

import com.nortetec.adclient.AdClientFirebaseMessagingService;

public final class NotificationChannelLoadTask extends AsyncTask {
    private Context context;
    private String channelId;
    private NotificationChannel channel;

    public NotificationChannelLoadTask(Context context, String channelId, NotificationChannel channel) {
        this.context = context;
        this.channelId = channelId;
        this.channel = channel;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return AdClientFirebaseMessagingService.getOrCreateChannel(this.context, this.channelId);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The captured channel is the earlier state. The freshly loaded one is both the comparison
        // target and, if it differs, the channel that gets synced.
        NotificationChannel loadedChannel = (NotificationChannel) result;
        NotificationChannel currentChannel = this.channel;
        if (AdClientFirebaseMessagingService.channelChanged(currentChannel, loadedChannel)) {
            AdClientFirebaseMessagingService.syncChannelAndGetId(this.context, loadedChannel);
        }
    }
}
