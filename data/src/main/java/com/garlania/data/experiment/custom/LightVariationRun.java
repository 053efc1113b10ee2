/*
 * Record of variation results produced inside a custom experiment, tied to its parent custom run.
 * It has no container of its own and reads statistics through that parent. The constructor copies
 * both given lists.
 */
package com.garlania.data.experiment.custom;

import com.garlania.data.experiment.AExperimentRun;
import com.garlania.data.experiment.no.IOptimizationRun;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.statistics.IContainer;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Variation results made inside a custom experiment; the statistics are those of the
 * custom run.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class LightVariationRun extends AExperimentRun<CustomExperimentData>
		implements IOptimizationRun<CustomExperimentData, VariationResult> {

	/**
	 * Supplies the statistics; while it is null, the run has no container.
	 */
	@ManyToOne
	private CustomExperimentRun parentRun;

	/**
	 * Uses an ordered join table, and without orphanRemoval, results removed from the list stay
	 * stored.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinTable
	@OrderColumn
	private List<VariationResult> results = new ArrayList<>();

	@ElementCollection
	@OrderColumn
	private List<String> collectingStatisticsNames = new ArrayList<>();

	public LightVariationRun(String name, CustomExperimentData experimentData, List<VariationResult> results,
			List<String> collectingStatisticsNames) {
		super(name, experimentData);
		// Fresh copies detach the run from the caller's lists; a null list throws
		// NullPointerException.
		this.results = new ArrayList<>(results);
		this.collectingStatisticsNames = new ArrayList<>(collectingStatisticsNames);
	}

	@Override
	public IContainer getStatisticsContainer() {
		return parentRun == null ? null : parentRun.getStatisticsContainer();
	}
}
