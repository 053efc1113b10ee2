/*
 * Measures elapsed time of named steps and logs it. start and end are paired through one static
 * concurrent map keyed by id, so the two calls may run on different threads. time measures a
 * single task on its own, without the map.
 */
package com.garlania.data.util;

import lombok.extern.slf4j.Slf4j;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures named durations and logs them.
 */
@Slf4j
public final class Timer {

	/**
	 * The map is shared by all callers: starting an id again before its end overwrites the earlier
	 * start.
	 */
	private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

	private Timer() {
	}

	public static void start(String id) {
		STARTS.put(id, System.nanoTime());
	}

	/**
	 * Ends the measurement started with the same id and logs it.
	 *
	 * @return elapsed milliseconds, or -1 when the id was never started
	 */
	public static long end(String id) {
		// Removing the entry lets each start be ended once; a second end without a new start
		// returns -1.
		Long start = STARTS.remove(id);
		if (start == null) {
			log.debug("Timer '{}' was not started", id);
			return -1;
		}
		// Integer division truncates, so 1,999,999 ns reports 1 ms.
		long millis = (System.nanoTime() - start) / 1_000_000;
		log.info("{} took {} ms", id, millis);
		return millis;
	}

	/**
	 * Runs the task and logs how long it took.
	 */
	public static void time(String id, Runnable task) {
		long start = System.nanoTime();
		try {
			task.run();
		} finally {
			log.info("{} took {} ms", id, (System.nanoTime() - start) / 1_000_000);
		}
	}
}
