/*
 * Reads its extras once in onCreate and takes one of two paths. The dismissed path marks and
 * reports by the int "notificationId" and shows no layout. The normal path loads the message by
 * the long "ID" and fills the title, summary and details views. It shows the share button only
 * when there is something to share, and reports the message as opened.
 */
package com.nortetec.adclient;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortetec.hebdate.R;

import app.core.AdShareUtils;
import app.core.MessageDetails;
import app.core.MessageManager;

/**
 * Shows one pushed message (extra "ID"), marks it shown and reports it opened. Started with "deleted" by a
 * dismissed notification, it marks the message deleted and shown, reports that and closes.
 */
public class MessageDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This path never reads "ID". A missing "notificationId" makes both calls use 0, and the
        // event id is that number as text.
        if (getIntent().getBooleanExtra("deleted", false)) {
            MessageManager.markMessage(getIntent().getIntExtra("notificationId", 0), true);
            MessageManager.sendMessageEvent(String.valueOf(getIntent().getIntExtra("notificationId", 0)), "deleted");
            finish();
            return;
        }
        // A missing "ID" gives -1.
        final long id = getIntent().getLongExtra("ID", -1L);
        final MessageDetails message = MessageManager.getMessage(id);
        // A null result means nothing is marked or reported and no layout is set.
        if (message == null) {
            // No such message.
            finish();
            return;
        }
        // The message is marked as shown only after it has been found.
        MessageManager.markMessage(id, false);
        setContentView(R.layout.activity_message_details);
        ((TextView) findViewById(R.id.message_title)).setText(message.title);
        ((TextView) findViewById(R.id.message_summary)).setText(message.summary);
        ((TextView) findViewById(R.id.message_details)).setText(message.details);
        Button share = (Button) findViewById(R.id.message_share);
        // Share is hidden only when both the image URL and the link are empty; either one alone
        // keeps the button.
        if (TextUtils.isEmpty(message.shareImageUrl) && TextUtils.isEmpty(message.shareLink)) {
            share.setVisibility(View.GONE);
        } else {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AdShareUtils.ShareImageTask(MessageDetailsActivity.this, message.shareImageUrl,
                            message.shareLine1, message.shareLine2, message.shareLink, id).execute();
                }
            });
        }
        // The event uses the message's own id, and it is sent every time onCreate reaches this
        // point.
        MessageManager.sendMessageEvent(String.valueOf(message.id), "opened");
    }
}
