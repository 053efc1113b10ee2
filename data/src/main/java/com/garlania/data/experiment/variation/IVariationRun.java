/*
 * Adds to an experiment run its list of per-iteration results, each summarising statistics over
 * that iteration's replications.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.experiment.IExperimentRun;

import java.util.List;

/**
 * A run made of variation iterations.
 *
 * @param <T> the run configuration type
 */
public interface IVariationRun<T extends IVariationExperiment> extends IExperimentRun<T> {

	List<VariationResult> getResults();
}
