/*
 * Ends the feedback screen when its view is clicked, by calling finish on the activity given to
 * the constructor.
 */
package app.core;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private FeedbackActivity activity;

    CloseClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
