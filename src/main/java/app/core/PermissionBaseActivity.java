/*
 * Maps an integer permission group id to a set of runtime permissions, asks only for those not yet
 * granted, and reports the outcome through the onPermissionGranted and onPermissionDenied hooks.
 * requestPermissionGroup either answers at once, shows a rationale dialog whose buttons use
 * PermissionRequestListener and PermissionDeniedListener, or asks the system directly. The group
 * id doubles as the request code, so onRequestPermissionsResult can pass it back to the hooks and
 * log the outcome.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.nortetec.hebdate.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An abstract class that definition for activity methods that require managed permissions.
 */
public abstract class PermissionBaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The activity is attached to the context returned by HebDateApplication.applyLocale
        // instead of the raw base, so resources here resolve through that context.
        super.attachBaseContext(HebDateApplication.applyLocale(base));
    }

    public final void requestPermissionGroup(int permissionsGroupId) {
        // Before API 23 permissions are granted at install time, so the group is reported granted
        // at once with no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionGranted(permissionsGroupId);
            return;
        }
        ArrayList<String> permissions = new ArrayList<>(3);
        int messageId;
        // Example: group 8 yields GET_ACCOUNTS and READ_CONTACTS with the contacts message; an id
        // outside 1 to 10, such as 0, is reported denied without any prompt.
        switch (permissionsGroupId) {
            case 1:
                permissions.add(Manifest.permission.READ_CALENDAR);
                permissions.add(Manifest.permission.WRITE_CALENDAR);
                messageId = R.string.need_calendar_permission;
                break;
            case 2:
            case 3:
            case 4:
                permissions.add(Manifest.permission.READ_CALENDAR);
                permissions.add(Manifest.permission.WRITE_CALENDAR);
                messageId = R.string.need_calendar_permission;
                break;
            case 5:
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                messageId = R.string.need_location_permission;
                break;
            case 6:
            case 7:
                permissions.add(Manifest.permission.READ_CALENDAR);
                permissions.add(Manifest.permission.WRITE_CALENDAR);
                permissions.add(Manifest.permission.GET_ACCOUNTS);
                permissions.add(Manifest.permission.READ_CONTACTS);
                messageId = R.string.need_all_permission;
                break;
            case 8:
                permissions.add(Manifest.permission.GET_ACCOUNTS);
                permissions.add(Manifest.permission.READ_CONTACTS);
                messageId = R.string.need_contacts_permission;
                break;
            case 9:
            case 10:
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                messageId = R.string.need_storage_permission;
                break;
            default:
                onPermissionDenied(permissionsGroupId);
                return;
        }
        // Drops permissions already held, so only missing ones are requested; for group 6 with
        // both calendar permissions granted, GET_ACCOUNTS and READ_CONTACTS remain.
        Iterator<String> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
        // Everything in the group is already granted, so the hook fires synchronously.
        if (permissions.isEmpty()) {
            onPermissionGranted(permissionsGroupId);
            return;
        }
        // The system asks for a rationale when any missing permission was refused before; one such
        // permission is enough to show the dialog for the whole set.
        boolean showedRationale = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showedRationale = true;
                break;
            }
        }
        if (showedRationale) {
            // Narrow the combined message to the permissions still missing
            if (messageId == R.string.need_all_permission) {
                // Traced: group 6 with READ_CALENDAR already held fails this check and switches to
                // need_write_permission; with READ_CALENDAR still missing but READ_CONTACTS held,
                // the calendar message is used instead.
                if (!permissions.contains(Manifest.permission.READ_CALENDAR)) {
                    messageId = R.string.need_write_permission;
                } else if (!permissions.contains(Manifest.permission.READ_CONTACTS)) {
                    messageId = R.string.need_calendar_permission;
                }
            }
            ((HebDateApplication) getApplication()).logEvent("Permissions", "Rationale", String.valueOf(permissionsGroupId));
            // The shown text is the chosen message, a space, then the app_developers string.
            String message = String.format("%s %s", getString(messageId), getString(R.string.app_developers));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            // The allow button later requests the same filtered list with the group id as request
            // code.
            PermissionRequestListener requestListener = new PermissionRequestListener(this, permissions, permissionsGroupId);
            builder.setPositiveButton(builder.getContext().getText(R.string.allow), requestListener);
            PermissionDeniedListener deniedListener = new PermissionDeniedListener(this, permissionsGroupId);
            // Declining the dialog reports the group denied without asking the system.
            builder.setNegativeButton(builder.getContext().getText(R.string.logout), deniedListener);
            builder.create().show();
        } else {
            // The group id is the request code, so the answer arrives in
            // onRequestPermissionsResult with it as requestCode.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionsGroupId);
        }
    }

    /**
     * requestCode is the group id passed to requestPermissions, so the hooks receive the same id
     * the caller asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One non-granted result denies the whole group. An empty result array, from a cancelled
        // request, is reported as denied.
        boolean denied = grantResults.length == 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                break;
            }
        }
        if (!denied) {
            // The hook runs before the event is logged.
            onPermissionGranted(requestCode);
            ((HebDateApplication) getApplication()).logEvent("Permissions", "Granted", String.valueOf(requestCode));
        } else {
            onPermissionDenied(requestCode);
            ((HebDateApplication) getApplication()).logEvent("Permissions", "Rejected", String.valueOf(requestCode));
        }
    }

    /**
     * No-op hooks for subclasses; they may be called synchronously from requestPermissionGroup or
     * later from the dialog or the system result.
     */
    public void onPermissionGranted(int permissionsGroupId) {} 
    public void onPermissionDenied(int permissionsGroupId) {} 
}
