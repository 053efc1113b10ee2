/*
 * Persists the settings of a single simulation run on top of ExperimentData: an optional seed and
 * a route precision with its unit, with the type fixed to SIMULATION.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * Run configuration of a single simulation run.
 */
@Getter
@Setter
@Entity
public class SimulationData extends ExperimentData {

	/**
	 * Boxed so it can stay empty, which the validation rule permits; null is a different state
	 * from a seed of 0.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private Long seed;

	private double routesPrecision;

	/**
	 * Validation checks that a conversion exists for this unit; the primitive precision above is 0
	 * when never set.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EXPERIMENT_ROUTES_PRECISION_UNIT_CONVERSION_EXIST_VALIDATION)
	@ManyToOne
	private ProjectUnit routesPrecisionUnit;

	public SimulationData() {
		super(ExperimentType.SIMULATION);
	}
}
