/*
 * Background thread started by submit. It packs the collected FeedbackInfo into JSON under
 * "device" and "user" keys, pretty-printed with a 4-space indent, and passes it with the form
 * fields to postFeedback. A failed put stores the exception text under an error key instead, so
 * the post still goes out. Afterwards it cancels the progress dialog, finishes the activity only
 * on success, and posts a FeedbackResultToast to the UI thread.
 */
package app.core;

import android.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

final class FeedbackSender extends Thread {
    final FeedbackActivity activity;
    private String name;
    private String message;
    private String phone;
    private String email;
    private boolean includeLogcat;
    private ProgressDialog progressDialog;

    FeedbackSender(FeedbackActivity activity,
                   boolean includeLogcat,
                   String message,
                   String name,
                   String phone,
                   String email,
                   ProgressDialog progressDialog) {
        this.activity = activity;
        this.includeLogcat = includeLogcat;
        this.message = message;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        boolean success;
        String deviceInfoString;
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("device", this.activity.feedbackInfo.deviceInfo);
        } catch (JSONException e1) {
            try {
                deviceInfo.put("JSONErrorInfoPutDevice", e1.toString());
            } catch (JSONException e2) {
                // do nothing
            }
        }
        try {
            deviceInfo.put("user", this.activity.feedbackInfo.userInfo);
        } catch (JSONException e1) {
            try {
                deviceInfo.put("JSONErrorInfoPutUser", e1.toString());
            } catch (JSONException e2) {
                // do nothing
            }
        }
        try {
            deviceInfoString = deviceInfo.toString(4);
        } catch (JSONException e) {
            deviceInfoString = deviceInfo.toString();
        }
        // The logcat is attached only when the checkbox was ticked; otherwise it is null, which
        // postFeedback leaves out.
        String logcat = includeLogcat ? this.activity.feedbackInfo.logcat : null;


        success = this.activity.postFeedback(this.activity.getApplicationContext(), message, name, phone, email, deviceInfoString, logcat);

        progressDialog.cancel();
        if (success) {
            // On failure the activity stays open with the form filled in.
            this.activity.finish();
        }
        if (this != null) {
            this.activity.runOnUiThread(new FeedbackResultToast(this, success));
        }
    }
}
