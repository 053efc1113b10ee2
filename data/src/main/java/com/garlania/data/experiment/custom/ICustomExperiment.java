package com.garlania.data.experiment.custom;

/**
 * A user-defined experiment, run as the custom type of a custom run configuration.
 */
public interface ICustomExperiment {

	/** Runs the experiment. */
	void run();

	/** Asks the running experiment to stop. */
	void stop();
}
