/*
 * Collects in memory the solutions reported while an optimization runs, without knowing the result
 * class. Each addResult turns the container into values ordered by the given statistic names, then
 * hands the next index and this run to one of two factories. The constructor puts the status
 * settings into the inherited statistics container, which must already exist once the MultiRun
 * constructor returns. Results are only appended, never removed or replaced.
 */
package com.garlania.data.experiment.no;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.Settings;

import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

import static com.garlania.data.experiment.optimization.AbstractOptimizationResult.valuesOf;

/**
 * The live status of a running optimization: the best solution so far with its objective, gap and
 * time. Kept in memory only; the results are made by the factories the experiment hands over.
 *
 * @param <T> the run configuration type
 * @param <R> the result type
 */
@Getter
public class StatusOptimizationRun<T extends ANetworkOptimizationData, R extends AbstractOptimizationResult<?>>
		extends MultiRun<T> implements IOptimizationRun<T, R> {

	/** Makes a result from its statistics and site states. */
	@FunctionalInterface
	public interface ResultFactory<R> {
		R create(int index, Double[] resultValues, Container result, IExperimentRun<?> run,
				List<SiteChangeState> siteChangeStates);
	}

	/** Makes a result from its flows, site states and statistics. */
	@FunctionalInterface
	public interface SourcingResultFactory<R> {
		R create(int index, Double[] resultValues, List<SourceDestinationSourcing> sdSourcings,
				List<SiteChangeState> siteChangeStates, Container result, IExperimentRun<?> run);
	}

	/**
	 * A copy of the names given, so later changes to the caller's list cannot shift the value
	 * order.
	 */
	private final List<String> collectingStatisticsNames;

	private final List<R> results = new ArrayList<>();

	private final ResultFactory<R> resultFactory;

	private final SourcingResultFactory<R> sourcingResultFactory;

	/**
	 * @param name the run's name
	 * @param statisticsNames names of the status statistics, in the order of the result values
	 * @param statusSettings settings holding the status statistics
	 * @param experimentData the run configuration being optimized
	 */
	public StatusOptimizationRun(String name, List<String> statisticsNames, Settings statusSettings, T experimentData,
			ResultFactory<R> resultFactory, SourcingResultFactory<R> sourcingResultFactory) {
		super(name, experimentData);
		getStatisticsContainer().setSettings(statusSettings);
		this.collectingStatisticsNames = new ArrayList<>(statisticsNames);
		this.resultFactory = resultFactory;
		this.sourcingResultFactory = sourcingResultFactory;
	}

	/** Records the current best solution's statistics and site states. */
	public R addResult(Container result, List<SiteChangeState> siteChangeStates) {
		// The index counts both overloads together, since both append to one list. If the factory
		// is a NetworkOptimizationResult constructor, it keeps this run in its transient field,
		// because this is no OptimizationRun.
		R r = resultFactory.create(results.size(), valuesOf(result, collectingStatisticsNames), result, this,
				siteChangeStates);
		results.add(r);
		return r;
	}

	/** Records the current best solution with its flows. */
	public R addResult(List<SiteChangeState> siteChangeStates, List<SourceDestinationSourcing> sdSourcings,
			Container result) {
		// Unlike OptimizationRun.addResult, the container is not recorded as an iteration of this
		// run's statistics container.
		R r = sourcingResultFactory.create(results.size(), valuesOf(result, collectingStatisticsNames), sdSourcings,
				siteChangeStates, result, this);
		results.add(r);
		return r;
	}

	/** Declared here so that the configuration is typed as a network optimization one. */
	@Override
	public T getExperimentData() {
		return super.getExperimentData();
	}
}
