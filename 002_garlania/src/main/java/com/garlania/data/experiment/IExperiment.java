/*
 * Declares what an experiment runner offers: run executes it, interrupt and shutdown stop it,
 * getResult exposes the run holding its output, and setExperimentListener optionally hooks up
 * progress reports.
 */
package com.garlania.data.experiment;

import com.garlania.service.business.experiment.IExperimentListener;

/**
 * A running experiment producing a run of type R. It lives beside the business layer (not in the
 * data module) because it hands progress to the business layer's {@link IExperimentListener}.
 *
 * @param <R> the run (result) type
 */
public interface IExperiment<R extends IExperimentRun<?>> {

	/** Executes the experiment. */
	void run();

	/** Stops the experiment as soon as possible. */
	void interrupt();

	/** Stops the experiment because the server shuts down; by default the same as an interrupt. */
	default void shutdown() {
		// Implementations that must handle a server stop differently from an ordinary stop
		// override this; all others stop the same way in both cases.
		interrupt();
	}

	/**
	 * Sets the listener told about progress. Experiments that report progress override this; the
	 * others keep no listener, so the call leaves them unchanged.
	 */
	default void setExperimentListener(IExperimentListener experimentListener) {
		// no progress reports: nothing to keep
	}

	/** The run holding this experiment's results. */
	R getResult();
}
