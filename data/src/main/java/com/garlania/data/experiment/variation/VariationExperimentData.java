/*
 * Holds the stored settings of a variation experiment: the ordered variations, the replication
 * settings, the thread count and the result comparison preferences. The configuration owns its
 * variations, so removing one from the list deletes it, and the cascade on Variation then deletes
 * its accessor and variator too.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IResultComparePreferences;
import com.garlania.data.experiment.ISimMultiRunExperiment;
import com.garlania.data.import_export.ExportSettings;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Run configuration of a variation experiment: simulation runs over all combinations of parameter variations.
 */
@Getter
@Setter
@Entity
public class VariationExperimentData extends ExperimentData implements ISimMultiRunExperiment, IVariationExperiment, IResultComparePreferences {

	/**
	 * Lombok generates isEnableReplications from this name, which is what IVariationExperiment
	 * asks for.
	 */
	private boolean enableReplications;

	/**
	 * Defaults to one replication and is checked by the three listed validation rules.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EXPERIMENT_REPLICATIONS_NUMBER_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_REPLICATIONS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_REPLICATIONS_COUNT)
	private int replicationsNumber = 1;

	private int parallelThreadsNumber = 1;

	/**
	 * The order column keeps the variations in list order when reloaded; export puts them on a
	 * separate page as key-value pairs showing only accessor and variator.
	 */
	@ExportSettings(isSeparatePage = true, isKeyValue = true, whiteListProperties = {"accessor", "variator"})
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = Variation.class)
	@OrderColumn
	private List<Variation<?>> variations = new ArrayList<>();

	/** Stored as JSON by the type's converter. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ExportSettings(isExcluded = true)
	@Column(columnDefinition = "text")
	@Convert(converter = ResultComparePreferences.Converter.class)
	private ResultComparePreferences comparePreferences;

	/**
	 * Fixes the experiment type to VARIATION; the same no-argument constructor is what persistence
	 * uses to rebuild the entity.
	 */
	public VariationExperimentData() {
		super(ExperimentType.VARIATION);
	}

	/**
	 * Appends at the end, so the new variation takes the last position; nothing checks for null or
	 * duplicates.
	 */
	public void addVariation(Variation<?> variation) {
		variations.add(variation);
	}
}
