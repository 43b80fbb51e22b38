package app.core;

/**
 * Callback with a single no-argument method.
 */
public interface TaskCallback {
	/**
	 * Carries no result and no error; the caller learns only that the call happened.
	 */
	public void onComplete();
}
