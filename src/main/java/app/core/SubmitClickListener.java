/*
 * Submits the feedback form through the activity's submit when the floating action button it is
 * attached to is clicked.
 */
package app.core;

import android.view.View;

final class SubmitClickListener implements View.OnClickListener {
    private FeedbackActivity activity;

    SubmitClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.submit();
    }
}
