/*
 * Dialog button handler that asks the activity for permission group 8 when Google Play is usable
 * and the activity has a delegate, and otherwise shows a short unavailable toast.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.R;

final class BarSettingsListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    BarSettingsListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        if (activity instanceof MainActivity) {
            MainActivity aa = activity;
            // Both conditions must hold; a null delegate falls back to the toast.
            if (HebDateApplication.canUseGooglePlay() && aa.delegate != null) {
                aa.requestPermissionGroup(8);
            } else {
                Toast.makeText(aa, R.string.settings_fragment_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
