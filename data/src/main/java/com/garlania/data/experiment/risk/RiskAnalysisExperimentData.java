/*
 * Stored run configuration of the risk analysis type. It holds the replication settings, two
 * service levels and the name of a target statistic. Validation rules attached as annotations
 * check the replication count and the levels, and the recovery level carries a second, min-max
 * rule.
 */
package com.garlania.data.experiment.risk;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.ISimMultiRunExperiment;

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
 * Run configuration of a risk analysis: replications of the simulation with events.
 */
@Getter
@Setter
@Entity
public class RiskAnalysisExperimentData extends ExperimentData implements ISimMultiRunExperiment {

	/**
	 * Unlike the safety stock configuration, replications here can be switched off, and they are
	 * off by default.
	 */
	private boolean enableReplications;

	/**
	 * Repeated annotation: both rules apply to the same count, which defaults to 1.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_REPLICATIONS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_REPLICATIONS_COUNT)
	private int replicationsNumber = 1;

	private int parallelThreadsNumber = 1;

	@ValidationField(rule = ValidationFieldRuleEnum.RISK_ANALYSIS_MIN_COEFFICIENT_VALIDATION)
	private double failureServiceLevel;

	@ValidationField(rule = ValidationFieldRuleEnum.RISK_ANALYSIS_MAX_COEFFICIENT_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.RISK_ANALYSIS_MIN_MAX_VALIDATION)
	private double recoveryServiceLevel;

	private String targetStatName;

	public RiskAnalysisExperimentData() {
		super(ExperimentType.RISK_ANALYSIS);
	}
}
