/*
 * Exposes whether replications are on, how many runs to make and how many threads may run them in
 * parallel.
 */
package com.garlania.data.experiment;

/** A run configuration that runs the simulation several times (replications). */
public interface ISimMultiRunExperiment extends IExperimentData {

	boolean isEnableReplications();

	int getReplicationsNumber();

	int getParallelThreadsNumber();
}
