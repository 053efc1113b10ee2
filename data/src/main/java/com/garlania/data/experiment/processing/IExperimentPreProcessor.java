/*
 * Takes a run of any configuration type, with the same signature as the post-processor.
 */
package com.garlania.data.experiment.processing;

import com.garlania.data.experiment.IExperimentRun;

/**
 * User code run before an experiment starts, with the new run (e.g. to prepare input data).
 */
public interface IExperimentPreProcessor {

	void run(IExperimentRun<?> run);
}
