/*
 * The kinds of facility operation a time window can restrict, with ALL_OPERATIONS covering every
 * kind.
 */
package com.garlania.data.simulation.time_windows;

import java.util.Arrays;

/** The operations a facility time window allows. */
public enum TimeWindowType {
	ALL_OPERATIONS,
	PRODUCTION,
	LOADING_AND_DISPATCHING,
	RECEIVING_AND_UNLOADING,
	PROCESSING_ORDERS;

	/**
	 * Matches by equality against the given types; an empty argument list always gives false.
	 */
	public boolean isOneOf(TimeWindowType... types) {
		return Arrays.asList(types).contains(this);
	}
}
