/*
 * Stored result of a comparison. It inherits the per-variation iteration handling and adds the
 * sourcing list that ISdsListRun requires.
 */
package com.garlania.data.experiment.comparison;

import com.garlania.data.experiment.ISdsListRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.variation.AVariationRun;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a comparison experiment: one iteration per compared scenario.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class ComparisonRun extends AVariationRun<ComparisonExperimentData> implements ISdsListRun {

	/**
	 * Owned list: orphanRemoval deletes entries dropped from it. It starts empty, so callers can
	 * add to it without a null check.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	public ComparisonRun(String name, ComparisonExperimentData experimentData) {
		super(name, experimentData);
	}
}
