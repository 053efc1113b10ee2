/*
 * Varies which scenario a comparison configuration points to. Reads and writes go to the
 * configuration's scenario, the configuration is the object, and the field name is fixed. With no
 * configuration set, reads give null and writes do nothing.
 */
package com.garlania.data.experiment.variation.accessor;

import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.variation.AbstractAccessor;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Accessor of the scenario a comparison experiment runs: the configuration's scenario, which
 * during the experiment is each compared scenario in turn.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class ScenarioAccessor extends AbstractAccessor<Scenario> {

	/**
	 * Many-to-one, so several accessors may refer to the same configuration.
	 */
	@ManyToOne
	private ComparisonExperimentData experimentData;

	public ScenarioAccessor(ComparisonExperimentData experimentData) {
		this.experimentData = experimentData;
	}

	@Override
	public Scenario getValue() {
		return experimentData == null ? null : experimentData.getScenario();
	}

	/**
	 * Makes the scenario the one the configuration runs on: the experiment builds each iteration
	 * from the configuration's scenario, and the variation sets the original one back afterwards.
	 */
	@Override
	public void setValue(Scenario value) {
		if (experimentData != null) {
			experimentData.setScenario(value);
		}
	}

	@Override
	public ComparisonExperimentData getObject() {
		return experimentData;
	}

	@Override
	public String getFieldName() {
		// Constant, because this accessor only ever targets the scenario property.
		return "scenario";
	}
}
