package app.core;

import java.util.HashMap;

/** Provides access to instrumentation to gather runtime statistics. */
public final class TimingTracer {
	/** The tag used for log output. */
	private static final String tag = "SpeedTimerAdClient";
		
	/** The start times of tracing. */
	public static HashMap<String, Long> startTimes = new HashMap<String, Long>();
		
	/** Records the time at which tracing started.
	 * @param key A string key identifying the operation.
	 */
	public static final void startTracing(String key) {
		if (startTimes.get(key) != null) Logger.warn(tag, String.format("%s: startTracing called without closing previous startTracing.", key));
		// The time is in milliseconds from nanoTime. Starting an open key again overwrites its
		// start after the warning.
		startTimes.put(key, System.nanoTime()/1000000);
	}
		
	/** Stops the tracing started by the matching startTracing call.
	 * @param key A string key identifying the operation.
	 */
	public static final void stopTracing(String key) {
		if (startTimes.get(key) == null) {
			Logger.warn(tag, String.format("%s: stopTracing called without corresponding startTracing called.", key));
			return;
		}
		// Removing the key lets the same key start again without a warning.
		startTimes.remove(key);
	}
}
