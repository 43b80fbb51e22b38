/*
 * Routes toolbar menu clicks: home finishes the activity, action_save runs the same submit as the
 * floating button, and any other item returns false so it is not consumed.
 */
package app.core;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

final class FeedbackMenuListener implements Toolbar.OnMenuItemClickListener {
    private FeedbackActivity activity;

    FeedbackMenuListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.activity.finish();
                return true;
            case R.id.action_save:
                this.activity.submit();
                return true;
            default:
                return false;
        }
    }
}
