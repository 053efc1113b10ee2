/*
 * Gate kinds of a facility, with a membership test.
 */
package com.garlania.data.simulation.gate;

import java.util.Arrays;

/** What the gates of a facility are used for. */
public enum FacilityGateType {
	LoadingGate,
	UnloadingGate,
	MultifunctionalGate;

	public boolean isOneOf(FacilityGateType... types) {
		// For example, LoadingGate.isOneOf(LoadingGate, MultifunctionalGate) is true. With no
		// arguments the result is false.
		return Arrays.asList(types).contains(this);
	}
}
