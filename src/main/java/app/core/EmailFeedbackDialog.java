/*
 * Dialog fragment that offers to send feedback by email. newInstance packs the address, colours,
 * icon, rating and a parcelable listener into the arguments bundle. onCreateDialog reads these
 * back to inflate and colour a custom title and body and to wire both buttons, and onStart colours
 * the platform title divider. sendFeedbackEmail builds a send intent with the stored address and a
 * formatted subject. It targets the Gmail composer when that package is found, and falls back to a
 * general chooser when it is not found or the launch fails.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class EmailFeedbackDialog extends DialogFragment {

    static final String TAG = EmailFeedbackDialog.class.getSimpleName();

    private View titleView, contentView;
    private Button emailButton, cancelButton;

    /**
     * Set from the "on-action-listener" argument in onCreateDialog, so it is null until the dialog
     * has been built.
     */
    EmailDialogListener actionListener;

    // Opens the Gmail composer when Gmail is installed, else any app that can send the mail.
    static void sendFeedbackEmail(EmailFeedbackDialog dialog, String subjectArg) {
        // The subject is the email_subject string resource with subjectArg formatted into it.
        String subject = dialog.getResources().getString(R.string.email_subject, subjectArg);
        try {
            // isPackageInstalled uses getActivity(), so the fragment must be attached when this
            // runs.
            if (dialog.isPackageInstalled("com.google.android.gm")) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                String[] to = {dialog.getArguments().getString("email")};
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // This fixes the exact Gmail compose activity. If that activity cannot be started,
                // ActivityNotFoundException sends control to the fallback below.
                emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                dialog.startActivity(Intent.createChooser(emailIntent, ""));
                return;
            }
            dialog.sendWithChooser( subject );
        } catch (ActivityNotFoundException e) {
            // A failed Gmail launch still ends in a chooser of other apps that can send the mail.
            dialog.sendWithChooser( subject );
        }
    }

    /**
     * Every value is stored under a string key in the arguments bundle, which onCreateDialog and
     * onStart read back. The listener must be Parcelable to fit in the bundle, and an icon of 0
     * means no image.
     */
    public static EmailFeedbackDialog newInstance(String email, String appName, int dialogTitleColor,
                                                  int dialogColor, int headerTextColor, int textColor, int icon,
                                                  int colorTitleDivider,
                                                  int buttonTextColor, int buttonBgColor, float rating, EmailDialogListener listener) {

        EmailFeedbackDialog dialog = new EmailFeedbackDialog();
        Bundle args = new Bundle();

        args.putString( "email",email);
        args.putString( "app-name",appName);
        args.putInt( "dialog-title-color",dialogTitleColor);
        args.putInt( "dialog-color",dialogColor);
        args.putInt( "header-text-color",headerTextColor );
        args.putInt( "text-color",textColor );
        args.putInt( "icon",icon );
        args.putInt( "button-text-color",buttonTextColor );
        args.putInt( "button-bg-color",buttonBgColor );
        args.putInt( "color-title-divider",colorTitleDivider );
        args.putFloat( "get-rating",rating );
        args.putParcelable( "on-action-listener",listener );

        // The values live in the arguments rather than in fields, so they stay with the fragment
        // when the framework recreates it.
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        titleView = View.inflate(getActivity(), R.layout.dialog_title, null );
        contentView = View.inflate(getActivity(), R.layout.dialog_email_feedback, null);


        titleView.setBackgroundColor(getArguments().getInt("dialog-title-color") );
        contentView.setBackgroundColor( getArguments().getInt("dialog-color") );

        // An icon id of 0 hides the image view; any other value becomes its drawable resource and
        // the view is shown.
        if( 0 == getArguments().getInt("icon") ){
            contentView.findViewById( R.id.imageView ).setVisibility( View.GONE );
        }else {
            ((ImageView)contentView.findViewById(R.id.imageView)).setImageResource( getArguments().getInt("icon") );
            contentView.findViewById( R.id.imageView ).setVisibility( View.VISIBLE );
        }
        ((TextView)titleView.findViewById( R.id.title )).setTextColor( getArguments().getInt("header-text-color") );

        ((TextView)contentView.findViewById( R.id.email_title )).setTextColor( getArguments().getInt("text-color") );

        emailButton = (Button) contentView.findViewById( R.id.email_button );
        cancelButton = (Button) contentView.findViewById( R.id.cancel_button );

        // Both buttons share one text colour and one background colour.
        emailButton.setTextColor( getArguments().getInt("button-text-color") );
        cancelButton.setTextColor( getArguments().getInt("button-text-color") );
        emailButton.setBackgroundColor( getArguments().getInt("button-bg-color") );
        cancelButton.setBackgroundColor( getArguments().getInt("button-bg-color") );

        actionListener = getArguments().getParcelable("on-action-listener" );

        // Each click listener gets this fragment, so it can reach actionListener and the email
        // helpers.
        emailButton.setOnClickListener(new EmailButtonClickListener(this));

        cancelButton.setOnClickListener(new CancelButtonClickListener(this));

        return builder
                .setCustomTitle( titleView )
                .setView( contentView )
                .create();
    }

    @Override
    public void onStart() {
        // After super.onStart the dialog is being shown, so the views of its window can be looked
        // up.
        super.onStart();
        // The divider is looked up by name in the android package. getIdentifier returns 0 when no
        // such id exists, and the null check skips the colour when no view is found.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor( getArguments().getInt("color-title-divider") );
        }
    }

    final boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flag 1 is PackageManager.GET_ACTIVITIES. Only whether the lookup throws matters:
            // NameNotFoundException means the package is not installed.
            pm.getPackageInfo(packagename, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This builds the same send intent with no target class, so the chooser lists every app that
     * accepts it.
     */
    final void sendWithChooser(String subject) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        String aEmailList[] = {getArguments().getString("email")};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(emailIntent, ""));
    }
}
