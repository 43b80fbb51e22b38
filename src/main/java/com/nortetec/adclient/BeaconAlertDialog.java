/*
 * Builds the alert from the extras that showBeaconNotification puts on its content intent. "TITLE"
 * fills both the window title and the title view, and "payload" fills the message view. Each
 * KeyValueParcel in "BUTTONS" becomes a button labelled with its key. A tap on one starts
 * BeaconService with the entry's value as the intent action and closes the alert.
 */
package com.nortetec.adclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nortetec.hebdate.R;

import java.util.ArrayList;

import app.core.BeaconService;
import app.core.DialogDismissListener;
import app.core.KeyValueParcel;

/**
 * The beacon alert opened from its notification: the title and text, a button for each action
 * (started on BeaconService, like the notification's buttons) and a dismiss button.
 */
public class BeaconAlertDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_alert);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("TITLE"));
        ((TextView) findViewById(R.id.beacon_alert_title)).setText(intent.getStringExtra("TITLE"));
        ((TextView) findViewById(R.id.beacon_alert_message)).setText(intent.getStringExtra("payload"));
        ViewGroup buttons = (ViewGroup) findViewById(R.id.beacon_alert_buttons);
        // A missing "BUTTONS" extra gives null here, so only the dismiss button is shown.
        ArrayList<KeyValueParcel> actions = intent.getParcelableArrayListExtra("BUTTONS");
        if (actions != null) {
            for (final KeyValueParcel action : actions) {
                Button button = new Button(this);
                button.setText(action.key);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is the same action string the notification's own buttons send.
                        // finish closes the alert after one choice.
                        startService(new Intent(BeaconAlertDialog.this, BeaconService.class).setAction(action.value));
                        finish();
                    }
                });
                // Buttons are appended in list order.
                buttons.addView(button);
            }
        }
        findViewById(R.id.beacon_alert_dismiss).setOnClickListener(new DialogDismissListener(this));
    }
}
