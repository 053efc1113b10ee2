/*
 * Concrete, stored run configuration of the network optimization type. It adds the result display
 * preferences to the inherited solver settings; a converter writes them as JSON into one text
 * column, and validation allows them to be empty.
 */
package com.garlania.data.experiment.no;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IResultOptionsPreferences;
import com.garlania.data.options.ResultOptionsPreferences;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Run configuration of a network optimization.
 */
@Getter
@Setter
@Entity
public class NetworkOptimizationData extends ANetworkOptimizationData implements IResultOptionsPreferences {

	/** Stored as JSON by the type's converter. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Column(columnDefinition = "text")
	@Convert(converter = ResultOptionsPreferences.Converter.class)
	private ResultOptionsPreferences preferences;

	/**
	 * The no-argument constructor needed by JPA, fixing the type to NETWORK_OPTIMIZATION.
	 */
	public NetworkOptimizationData() {
		super(ExperimentType.NETWORK_OPTIMIZATION);
	}
}
