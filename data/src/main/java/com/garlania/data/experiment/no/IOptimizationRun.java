/*
 * Ties a run to its results and to the statistic names that order each result's value array, so
 * value i of a result belongs to name i.
 */
package com.garlania.data.experiment.no;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;

import java.util.List;

/**
 * A run made of several optimization results.
 *
 * @param <T> the run configuration type
 * @param <R> the result type
 */
public interface IOptimizationRun<T extends IExperimentData, R extends AbstractOptimizationResult<?>>
		extends IExperimentRun<T> {

	List<R> getResults();

	/** Names of the statistics whose values each result keeps, in the order of its values. */
	List<String> getCollectingStatisticsNames();
}
