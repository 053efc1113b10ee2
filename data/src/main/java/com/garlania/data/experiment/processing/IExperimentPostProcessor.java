/*
 * Takes a run of any configuration type through the wildcard, so one processor can serve several
 * experiment types.
 */
package com.garlania.data.experiment.processing;

import com.garlania.data.experiment.IExperimentRun;

/**
 * User code run after an experiment has finished, with the run's results (e.g. to export them).
 */
public interface IExperimentPostProcessor {

	void run(IExperimentRun<?> run);

	/** Whether the statistics the processor adds are to be saved to the run's dashboard. */
	boolean isSaveToDashboard();
}
