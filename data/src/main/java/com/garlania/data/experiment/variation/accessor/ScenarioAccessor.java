package com.garlania.data.experiment.variation.accessor;

import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.variation.AbstractAccessor;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Accessor of the scenario a comparison experiment runs: by default the configuration's own
 * scenario, during the experiment each compared scenario in turn.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class ScenarioAccessor extends AbstractAccessor<Scenario> {

	@ManyToOne
	private ComparisonExperimentData experimentData;

	/** The scenario set for the current run; not stored. */
	@Transient
	private Scenario currentScenario;

	public ScenarioAccessor(ComparisonExperimentData experimentData) {
		this.experimentData = experimentData;
	}

	@Override
	public Scenario getValue() {
		if (currentScenario != null) {
			return currentScenario;
		}
		return experimentData == null ? null : experimentData.getScenario();
	}

	@Override
	public void setValue(Scenario value) {
		this.currentScenario = value;
	}

	@Override
	public ComparisonExperimentData getObject() {
		return experimentData;
	}

	@Override
	public String getFieldName() {
		return "scenario";
	}
}
