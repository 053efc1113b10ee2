/*
 * Cost-to-serve configuration that extends the network-optimization settings with a calculation
 * mode. For calculation mode it also holds the chosen result and period to recalculate, and it
 * stores result-option preferences. The mode is saved by name and defaults to OPTIMIZATION.
 */
package com.garlania.data.experiment.costtoserve;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IResultOptionsPreferences;
import com.garlania.data.experiment.no.ANetworkOptimizationData;
import com.garlania.data.options.CtsResultForCalcPreferences;
import com.garlania.data.options.ResultOptionsPreferences;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

/**
 * Run configuration of a cost-to-serve analysis: either a calculation over a given result or an optimization of the start period.
 */
@Getter
@Setter
@Entity
public class CostToServeData extends ANetworkOptimizationData implements IResultOptionsPreferences {

	/**
	 * Stored as the constant's name, so reordering the enum does not change saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private CalculationMode calculationMode = CalculationMode.OPTIMIZATION;

	/** Name of the period of the chosen network optimization result the calculation uses. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ValidationField(rule = ValidationFieldRuleEnum.COST_TO_SERVE_NO_RESULT_PERIOD_VALIDATION)
	private String resultPeriod;

	/** Stored as JSON by the type's converter. */
	@Column(columnDefinition = "text")
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ValidationField(rule = ValidationFieldRuleEnum.COST_TO_SERVE_RESULT_FOR_CALC_VALIDATION)
	@Convert(converter = CtsResultForCalcPreferences.Converter.class)
	private CtsResultForCalcPreferences resultForCalc;

	/** Stored as JSON by the type's converter. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Column(columnDefinition = "text")
	@Convert(converter = ResultOptionsPreferences.Converter.class)
	private ResultOptionsPreferences preferences;

	/**
	 * Fixes the configuration type to COST_TO_SERVE.
	 */
	public CostToServeData() {
		super(ExperimentType.COST_TO_SERVE);
	}

	/** True when an existing result is only recalculated. */
	public boolean isCalculationOnly() {
		// A null mode counts as not calculation-only, so here it is treated like optimization.
		return calculationMode == CalculationMode.CALCULATION_ONLY;
	}
}
