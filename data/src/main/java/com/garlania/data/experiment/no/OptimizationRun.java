/*
 * Stores a network optimization run with its ordered results. The constructor fixes the statistic
 * names from the configuration. addResult then turns each solution's container into a value array
 * in that name order and appends a result with the next index. It also records the container as an
 * iteration of the run's own statistics container.
 */
package com.garlania.data.experiment.no;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;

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
 * Result of a network optimization: one {@link NetworkOptimizationResult} per solution found.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class OptimizationRun extends MultiRun<NetworkOptimizationData>
		implements IOptimizationRun<NetworkOptimizationData, NetworkOptimizationResult> {

	@OneToMany(mappedBy = "optimizationRun", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<NetworkOptimizationResult> results = new ArrayList<>();

	@ElementCollection
	@OrderColumn
	private List<String> collectingStatisticsNames = new ArrayList<>();

	public OptimizationRun(String name, NetworkOptimizationData experimentData) {
		super(name, experimentData);
		this.collectingStatisticsNames = singleStatisticsNames(experimentData);
	}

	/** Adds the next solution with its site states, flows and statistics. */
	public NetworkOptimizationResult addResult(List<SiteChangeState> siteChangeStates,
			List<SourceDestinationSourcing> sdsList, Container result) {
		// The index is the list size before adding, e.g. the third solution gets index 2.
		NetworkOptimizationResult r = new NetworkOptimizationResult(results.size(),
				valuesOf(result, collectingStatisticsNames), sdsList, siteChangeStates, result, this);
		results.add(r);
		// Skipped when either container is absent; a null result still gets an entry whose values
		// are all null.
		if (getStatisticsContainer() != null && result != null) {
			getStatisticsContainer().addIteration(result, r.getIndex());
		}
		return r;
	}

	/**
	 * Besides replacing the list, it points every result back at this run, which the mappedBy
	 * relation needs to store them.
	 */
	public void setResults(List<NetworkOptimizationResult> results) {
		this.results = results == null ? new ArrayList<>() : results;
		this.results.forEach(r -> r.setOptimizationRun(this));
	}

	/** Names of the single-value statistics the configuration collects (custom tables have none). */
	public static List<String> singleStatisticsNames(IExperimentData experimentData) {
		// Only single-valued statistics that are not custom tables are kept; e.g. single A, single
		// custom table B and a non-single C give [A].
		if (experimentData == null || experimentData.getStatisticsSettings() == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(experimentData.getStatisticsSettings().getAllCollectingStatistics().stream()
				.filter(s -> s.getCollectingType() == CollectingType.Single && s.getValueType() != ValueType.CustomTable)
				.map(IStatistics::getName)
				.toList());
	}
}
