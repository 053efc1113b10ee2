/*
 * Stored run configuration of the safety stock type, holding the replication settings and the
 * target service level. Its replication count carries the same rules as the risk analysis one, but
 * replications cannot be turned off.
 */
package com.garlania.data.experiment.safetystock;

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
 * Run configuration of a safety stock estimation: simulation replications searching the stock for a service level.
 */
@Getter
@Setter
@Entity
public class SafetyStockExperimentData extends ExperimentData implements ISimMultiRunExperiment {

	/**
	 * The stored flag is kept but ignored by the getter below; the setter still writes it.
	 */
	private boolean enableReplications;

	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_REPLICATIONS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_REPLICATIONS_COUNT)
	private int replicationsNumber = 1;

	private int parallelThreadsNumber = 1;

	/**
	 * An int here, unlike the double service levels of the risk analysis configuration.
	 */
	private int serviceLevel;

	public SafetyStockExperimentData() {
		super(ExperimentType.SAFETY_STOCK);
	}

	/** Safety stock estimation always runs replications. */
	@Override
	public boolean isEnableReplications() {
		// Overrides the Lombok getter, so code reading the flag through it sees true whatever was
		// stored.
		return true;
	}
}
