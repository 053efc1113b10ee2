/*
 * Services a custom experiment reaches through ACustomExperiment: running analyses or simulations,
 * saving their results to the run, and adding or removing persistable objects in a scenario.
 */
package com.garlania.data.experiment.custom;

import com.garlania.data.IPersistable;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.simulation.ISimulationResult;
import com.garlania.data.scenario.Scenario;

import java.util.List;

/**
 * What the application offers a running custom experiment: running other experiments and changing
 * scenarios. Set on the experiment by the code that runs it.
 */
public interface ICustomExperimentContext {

	/** Runs a greenfield analysis of the experiment's scenario for the given number of sites. */
	GFARun runGFA(CustomExperimentData experimentData, int sitesNumber);

	/** Simulates the scenario, collecting the named statistics. */
	ISimulationResult runSimulation(Scenario scenario, boolean inBackground, String[] statisticsNames);

	/** Keeps a simulation result under the name with the custom run. */
	void saveSimulationResult(CustomExperimentRun run, String name, ISimulationResult result);

	/**
	 * Adds one persistable to the scenario, whereas removal takes a whole list.
	 */
	void addPersistable(Scenario scenario, IPersistable persistable);

	void removePersistables(Scenario scenario, List<? extends IPersistable> persistables);
}
