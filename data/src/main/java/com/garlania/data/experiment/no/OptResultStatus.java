/*
 * Stored only in memory on the configuration; isOneOf tests membership, e.g.
 * ERROR.isOneOf(INFEASIBLE, ERROR) is true.
 */
package com.garlania.data.experiment.no;

import java.util.Arrays;

/** Outcome of the last optimization solve. */
public enum OptResultStatus {
	SUCCESS, INFEASIBLE, NO_SOLUTION, ERROR, INTERRUPTED;

	public boolean isOneOf(OptResultStatus... statuses) {
		return Arrays.asList(statuses).contains(this);
	}
}
