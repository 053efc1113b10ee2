/*
 * Declares what a finished simulation returns; ModelRun implements it with stored fields.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.statistics.IContainer;

/**
 * What one simulation gives back: its statistics and the random seed it ran with.
 */
public interface ISimulationResult {

	IContainer getStatisticsContainer();

	long getActualSeed();
}
