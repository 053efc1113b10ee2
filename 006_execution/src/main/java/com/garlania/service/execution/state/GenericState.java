/*
 * Coarse execution phases; isOneOf tests membership by identity and returns false when no states
 * are given.
 */
package com.garlania.service.execution.state;

import java.util.Arrays;

public enum GenericState {

	IDLE, RUNNING, PAUSE, FINISHED, STOPPED;

	public boolean isOneOf(GenericState... states) {
		return Arrays.stream(states)
				.anyMatch(t -> t == this);
	}
}
