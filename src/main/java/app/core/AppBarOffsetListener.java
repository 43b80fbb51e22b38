package app.core;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;

/**
 * Keeps the toolbar save item in step with the app bar offset.
 */
final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
	private FeedbackActivity activity;
	private FloatingActionButton fab;

	AppBarOffsetListener(FeedbackActivity activity, FloatingActionButton fab) {
		this.activity = activity;
		this.fab = fab;
	}

	@Override
	public final void onOffsetChanged(AppBarLayout appbar, int offset) {
		// The menu or item may not exist yet.
		if (activity.menu != null) {
			MenuItem item = activity.menu.findItem(R.id.action_save);
			if (item != null) {
				// The save item shows whenever the FAB is not visible. With the FAB visible, it
				// shows only when |offset| equals appbar.getTotalScrollRange().
				item.setVisible(fab.getVisibility() != View.VISIBLE || Math.abs(offset) - appbar.getTotalScrollRange() == 0);
			}
		}
	}
}
