/*
 * Positive-button handler for the rationale dialog: a click asks the system for the stored
 * permissions, using the group id as request code, so the answer reaches the activity's
 * onRequestPermissionsResult.
 */
package app.core;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * A simple wrapper to acquire permissions
 */
final class PermissionRequestListener implements DialogInterface.OnClickListener {
    private PermissionBaseActivity activity;
    /**
     * Raw list of permission name strings; the cast below relies on every element being a String.
     */
    private ArrayList permissions;
    private int requestCode;

    PermissionRequestListener(PermissionBaseActivity activity, ArrayList permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, (String[]) permissions.toArray(new String[permissions.size()]), requestCode);
    }
}
