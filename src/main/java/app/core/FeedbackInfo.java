/*
 * Mutable holder that FeedbackInfoCollector fills and FeedbackSender reads when posting.
 */
package app.core;

import org.json.JSONObject;

public final class FeedbackInfo {
    JSONObject deviceInfo;
    JSONObject userInfo;
    String logcat;
}
