/*
 * Configures a comparison in which one scenario variation supplies the scenarios to simulate.
 * Replications are optional and may run over parallel threads, and the compare preferences are
 * stored as well. The constructor fixes the type to COMPARISON. getVariations adapts the single
 * variation field to the list form that IVariationExperiment expects.
 */
package com.garlania.data.experiment.comparison;

import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IResultComparePreferences;
import com.garlania.data.experiment.ISimMultiRunExperiment;
import com.garlania.data.experiment.variation.IVariationExperiment;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.options.ResultComparePreferences;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

import java.util.List;

/**
 * Run configuration comparing simulation runs of several scenarios; the scenarios are the values of one scenario variation.
 */
@Getter
@Setter
@Entity
public class ComparisonExperimentData extends ExperimentData implements ISimMultiRunExperiment, IVariationExperiment, IResultComparePreferences {

	private boolean enableReplications;

	/**
	 * Checked by three validation rules; it defaults to one run per scenario.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.COMPARISON_EXPERIMENR_REPLICATIONS_NUMBER_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_REPLICATIONS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_REPLICATIONS_COUNT)
	private int replicationsNumber = 1;

	/**
	 * Defaults to a single thread.
	 */
	private int parallelThreadsNumber = 1;

	/**
	 * Owned by the configuration: all operations cascade, and orphanRemoval deletes the old
	 * variation when the field is replaced or set to null.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = Variation.class)
	private Variation<Scenario> variation;

	/** Stored as JSON by the type's converter. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Column(columnDefinition = "text")
	@Convert(converter = ResultComparePreferences.Converter.class)
	private ResultComparePreferences comparePreferences;

	/**
	 * Entities need this public no-argument constructor; it also fixes the configuration type.
	 */
	public ComparisonExperimentData() {
		super(ExperimentType.COMPARISON);
	}

	/** The single variation of this configuration as a list. */
	@Override
	public List<Variation<?>> getVariations() {
		// An unset variation gives an empty, immutable list, never a list holding null, because
		// List.of would throw on a null element.
		return variation == null ? List.of() : List.of(variation);
	}
}
