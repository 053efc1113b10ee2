/*
 * Thread-safe through two atomic counters, so workers can draw numbers and report finishes without
 * locking.
 */
package com.garlania.service.business.experiment.safety_stock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared counter of a multi-run experiment: hands out replication numbers (0, 1, 2 ...) to the
 * worker threads and counts the replications that have finished.
 */
public class ReplicationCounter {
	private final int replicationsNumber;
	private final AtomicInteger started = new AtomicInteger();
	private final AtomicInteger finished = new AtomicInteger();

	public ReplicationCounter(int replicationsNumber) {
		this.replicationsNumber = replicationsNumber;
	}

	/**
	 * @return the number of the replication that is starting now, counted from 0
	 */
	public int replicationNumber() {
		// Not capped at replicationsNumber; getAndIncrement hands the first caller 0 and gives
		// each number out once.
		return started.getAndIncrement();
	}

	public void replicationFinished() {
		finished.incrementAndGet();
	}

	public boolean isFinished() {
		return finished.get() >= replicationsNumber;
	}

	/**
	 * @return the share of finished replications, from 0 to 1
	 */
	public double getProgress() {
		// A total of zero or less counts as done, which also avoids dividing by zero.
		if (replicationsNumber <= 0) {
			return 1;
		}
		// Example: 3 of 4 finished gives 0.75; finish reports beyond the total are clipped to 1.
		return Math.min(1.0, (double) finished.get() / replicationsNumber);
	}
}
