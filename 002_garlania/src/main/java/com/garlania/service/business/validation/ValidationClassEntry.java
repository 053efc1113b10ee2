package com.garlania.service.business.validation;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;

/**
 * <br>Type of ValidationEntry that holds a rule that can be applied to an instance given as an input.
 *
 */
public class ValidationClassEntry extends AValidationEntry{
	
	//The rule to apply.
	private final ValidationClassRule<?> rule;

	/**
	 * @param scenarioTypes
	 * @param experimentTypes
	 * @param excludedExperimentTypes
	 * @param rule
	 */
	public ValidationClassEntry(ScenarioType[] scenarioTypes, ExperimentType[] experimentTypes, ExperimentType[] excludedExperimentTypes, ValidationClassRule<?> rule) {
		// The scenario and experiment type arrays are handed to the base entry, which decides
		// where the rule applies.
		super(scenarioTypes, experimentTypes, excludedExperimentTypes);
		this.rule = rule;
	}

	public <T> ValidationClassRule<T> getRule() {
		// This is an unchecked cast: T is chosen by the caller, and a mismatch only fails once the
		// rule uses its argument.
		return (ValidationClassRule<T>) rule;
	}

}
