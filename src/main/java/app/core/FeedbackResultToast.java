/*
 * Posted to the UI thread by FeedbackSender to report the send result as a toast, short for
 * success and long for failure.
 */
package app.core;

import android.content.Context;
import android.widget.Toast;

final class FeedbackResultToast implements Runnable {
    private FeedbackSender sender;
    private Boolean success;
    private Context context;

    FeedbackResultToast(FeedbackSender sender, Boolean success) {
        this.sender = sender;
        this.success = success;
        // The application context is captured at construction, so the toast can still show after a
        // successful send has finished the activity.
        this.context = this.sender.activity.getApplicationContext();
    }

    @Override
    public final void run() {
        if (this.success) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.FeedbackToastSuccess), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        Toast.makeText(this.context,
                this.sender.activity.getResources().getString(
                        R.string.FeedbackToastFailed), Toast.LENGTH_LONG)
                .show();
    }
}
