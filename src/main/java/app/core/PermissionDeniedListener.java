package app.core;

import android.content.DialogInterface;

/**
 * Reports the permission group as denied when the rationale dialog is declined.
 */
final class PermissionDeniedListener implements DialogInterface.OnClickListener {
    private PermissionBaseActivity activity;
    private int requestCode;

    PermissionDeniedListener(PermissionBaseActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reports the group id given at construction whichever button was clicked.
        activity.onPermissionDenied(requestCode);
    }
}
