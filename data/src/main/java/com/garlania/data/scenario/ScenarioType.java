/*
 * Enumerates the scenario kinds. Each kind is bound at declaration to a fixed, ordered set of
 * experiment types, and its i18n keys are built from the constant's name.
 */
package com.garlania.data.scenario;

import java.util.Arrays;

import com.garlania.data.auth.IAccessibleType;
import com.garlania.data.experiment.ExperimentType;

/**
 * Kind of scenario; it decides which experiments (run configurations) a scenario has.
 */
public enum ScenarioType implements IAccessibleType {
	GFA(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS),
	NO(ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.COST_TO_SERVE),
	SIM(ExperimentType.SIMULATION, ExperimentType.VARIATION, ExperimentType.COMPARISON, ExperimentType.RISK_ANALYSIS,
			ExperimentType.SAFETY_STOCK, ExperimentType.CUSTOM),
	TO(ExperimentType.VEHICLE_ROUTING_PROBLEM, ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM,
			ExperimentType.LAST_MILE_OPTIMIZATION);

	/**
	 * Holds the constructor's varargs array; getExperimentTypes hands out only a copy, so callers
	 * cannot change a constant's types.
	 */
	private final ExperimentType[] experimentTypes;

	ScenarioType(ExperimentType... experimentTypes) {
		this.experimentTypes = experimentTypes;
	}

	public ExperimentType[] getExperimentTypes() {
		return experimentTypes.clone();
	}

	/** i18n key of the short name. */
	public String getShortName() {
		// For SIM this gives "i18n-ScenarioType-SIM-short"; renaming a constant changes both keys.
		return "i18n-ScenarioType-" + name() + "-short";
	}

	/** i18n key of the full name. */
	public String getFullName() {
		return "i18n-ScenarioType-" + name();
	}

	public boolean isOneOf(ScenarioType... types) {
		// With no arguments the result is false.
		return Arrays.asList(types).contains(this);
	}
}
