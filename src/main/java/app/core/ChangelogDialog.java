package app.core;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * The changelog from the about dialog: the releases of R.array.changelog, newest first. Without
 * setShowAll(true) only the newest release is shown.
 */
final class ChangelogDialog {

	private final Context context;
	private boolean showAll = false;

	ChangelogDialog(Context context) {
		this.context = context;
	}

	final ChangelogDialog setShowAll(boolean showAll) {
		this.showAll = showAll;
		return this;
	}

	final void show() {
		String[] releases = context.getResources().getStringArray(R.array.changelog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.changelog_full_title);
		builder.setMessage(showAll ? TextUtils.join("\n\n", releases) : releases[0]);
		builder.setPositiveButton(R.string.prefs_close, null);
		builder.show();
	}
}
