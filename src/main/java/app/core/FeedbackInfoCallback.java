/*
 * Callback for the feedback_info request; onResult ignores its result.
 */
package app.core;

final class FeedbackInfoCallback implements CalendarUtils.ResultCallback {
	private FeedbackInfo info;

	FeedbackInfoCallback(FeedbackInfo info) {
		this.info = info;
	}

	@Override
	public final void onResult(int result) {
	}
}
