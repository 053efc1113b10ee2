/*
 * Times one action with the monotonic nanosecond clock and logs the elapsed milliseconds; any
 * exception from the action propagates after the log line.
 */
package com.garlania.service.business;

import org.slf4j.Logger;

/**
 * Runs an action and logs how long it took.
 */
public final class ExecuteMeasuringTime {

	private ExecuteMeasuringTime() {
	}

	/**
	 * Runs the action and logs its duration at info level under the given name, also when the
	 * action throws.
	 */
	public static void execute(Runnable action, String name, Logger logger) {
		long start = System.nanoTime();
		try {
			action.run();
		} finally {
			// Integer division truncates, so 1,999,999 ns logs as 1 ms and anything under a
			// millisecond logs as 0.
			long elapsedMs = (System.nanoTime() - start) / 1_000_000;
			logger.info("{} took {} ms", name, elapsedMs);
		}
	}
}
