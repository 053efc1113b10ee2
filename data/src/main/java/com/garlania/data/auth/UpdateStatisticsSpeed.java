/*
 * Maps each refresh speed to a fixed delay, read through getDelay.
 */
package com.garlania.data.auth;

import lombok.Getter;

/**
 * How often charts are refreshed while an experiment runs.
 */
@Getter
public enum UpdateStatisticsSpeed {
	/**
	 * Ten seconds between refreshes; MEDIUM waits five seconds and FAST one.
	 */
	SLOW(10_000),
	MEDIUM(5_000),
	FAST(1_000);

	/** Milliseconds between refreshes. */
	private final long delay;

	UpdateStatisticsSpeed(long delay) {
		this.delay = delay;
	}
}
