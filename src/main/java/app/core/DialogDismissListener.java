package app.core;

import android.view.View;

import com.nortetec.adclient.BeaconAlertDialog;

/**
 * OnClickListener for dismiss buttons in AdClient dialogs.
 * Finishes the associated BeaconAlertDialog when clicked.
 */
public final class DialogDismissListener implements View.OnClickListener {
    /**
     * The dialog is kept for as long as a view holds this listener.
     */
    private BeaconAlertDialog dialog;

    /**
     * Constructor which assigns the dialog to finish.
     *
     * @param dialog BeaconAlertDialog object
     * */
    public DialogDismissListener(BeaconAlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(View v) {
        // Any click finishes the dialog. The clicked view is not checked, so one listener can
        // serve several buttons.
        dialog.finish();
    }
}
