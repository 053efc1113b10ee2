package com.garlania.data.experiment;

/**
 * A running experiment producing a run of type R.
 *
 * @param <R> the run (result) type
 */
public interface IExperiment<R> {

	/** Executes the experiment. */
	void run();

	/** Stops the experiment as soon as possible. */
	void interrupt();

	/** The run holding this experiment's results. */
	R getResult();
}
