/*
 * Persisted cost-to-serve run that holds its iterations in order, together with the names of the
 * statistics collected for each one. The constructor fixes those names from the configuration.
 * addResult then turns each iteration's container into values in that name order, appends the
 * result with the next index and feeds the inherited multi-run container.
 */
package com.garlania.data.experiment.costtoserve;

import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.no.IOptimizationRun;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

import static com.garlania.data.experiment.optimization.AbstractOptimizationResult.valuesOf;

/**
 * Result of a cost-to-serve calculation: one {@link CostToServeResult} per iteration.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class CostToServeRun extends MultiRun<CostToServeData> implements IOptimizationRun<CostToServeData, CostToServeResult> {

	/**
	 * Inverse side of CostToServeResult.optimizationRun. The order column keeps iteration order,
	 * and orphanRemoval deletes results removed from the list.
	 */
	@OneToMany(mappedBy = "optimizationRun", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<CostToServeResult> results = new ArrayList<>();

	/**
	 * The order matters: each result's values array follows this name order.
	 */
	@ElementCollection
	@OrderColumn
	private List<String> collectingStatisticsNames = new ArrayList<>();

	public CostToServeRun(String name, CostToServeData experimentData) {
		super(name, experimentData);
		// Replaces the empty default list with the names taken from the configuration.
		this.collectingStatisticsNames = OptimizationRun.singleStatisticsNames(experimentData);
	}

	/** Adds the next iteration with its site states, flows and statistics. */
	public CostToServeResult addResult(List<SiteChangeState> siteChangeStates, List<SourceDestinationSourcing> sdsList,
			Container result) {
		// The index is the list size before adding, so iterations are numbered 0, 1, 2 in order;
		// with two results already stored, the new one gets index 2.
		CostToServeResult r = new CostToServeResult(results.size(), valuesOf(result, collectingStatisticsNames), sdsList,
				siteChangeStates, result, this);
		results.add(r);
		// A run made with the no-argument constructor, or a null iteration container, skips the
		// aggregate step, but the result is still added.
		if (getStatisticsContainer() != null && result != null) {
			getStatisticsContainer().addIteration(result, r.getIndex());
		}
		return r;
	}

	/** Replaces the results by the given ones. */
	public void clearAndSetResults(List<CostToServeResult> newResults) {
		// A null argument just empties the list.
		results.clear();
		if (newResults != null) {
			// Each new result must point back to this run because the list is mapped by that
			// field; without this the link would not be saved.
			newResults.forEach(r -> r.setOptimizationRun(this));
			results.addAll(newResults);
		}
	}
}
