/*
 * Base class that a user experiment extends. It holds the configuration, the run and a context
 * that is set from outside, and turns its protected helpers into context calls. Each helper that
 * needs the context goes through requireContext, so an experiment with no context fails at once
 * with IllegalStateException. Logging instead does nothing when there is no run or logger. stop
 * only raises the volatile flag, and the subclass's run method must poll it.
 */
package com.garlania.data.experiment.custom;

import com.garlania.data.IPersistable;
import com.garlania.data.experiment.IExperimentLogger;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.simulation.ISimulationResult;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.CustomTableData;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * Base of user-defined experiments: gives access to the run configuration, the run's log and, through
 * the {@link ICustomExperimentContext}, to other experiments and scenario changes.
 */
@Getter
@Setter
public abstract class ACustomExperiment implements ICustomExperiment {

	private CustomExperimentData experimentData;

	private CustomExperimentRun run;

	private ICustomExperimentContext context;

	/** Set when the application shuts down; long experiments should check it and return. */
	protected volatile boolean shutdown;

	/** Stops the experiment at the next check of {@link #shutdown}. */
	@Override
	public void stop() {
		// The flag is volatile, so a run loop on another thread sees the change.
		shutdown = true;
	}

	public IExperimentLogger getLogger() {
		// Null while no run is attached.
		return run == null ? null : run.getLogger();
	}

	/** Appends a line to the run's log. */
	protected void log(String text) {
		// Silently drops the text when there is no run or no logger.
		IExperimentLogger logger = getLogger();
		if (logger != null) {
			logger.log(text);
		}
	}

	protected GFARun runGFA(int sitesNumber) {
		// Passes this experiment's own configuration along with the site count.
		return requireContext().runGFA(experimentData, sitesNumber);
	}

	protected ISimulationResult runSimulation(Scenario scenario, boolean inBackground, String[] statisticsNames) {
		return requireContext().runSimulation(scenario, inBackground, statisticsNames);
	}

	protected void saveSimulationResult(String name, ISimulationResult result) {
		// Attaches the result to this experiment's run.
		requireContext().saveSimulationResult(run, name, result);
	}

	/** Keeps the table among the run's result tables. */
	protected void saveTable(CustomTableData table) {
		// Needs a run with a statistics container; unlike the other helpers, it does not use the
		// context.
		run.getStatisticsContainer().addCustomTable(table);
	}

	protected void addPersistable(Scenario scenario, IPersistable persistable) {
		requireContext().addPersistable(scenario, persistable);
	}

	protected void removePersistables(Scenario scenario, List<? extends IPersistable> persistables) {
		requireContext().removePersistables(scenario, persistables);
	}

	private ICustomExperimentContext requireContext() {
		if (context == null) {
			// The message names the concrete subclass, showing which experiment lacked a context.
			throw new IllegalStateException("The custom experiment " + getClass().getSimpleName() + " has no context");
		}
		return context;
	}
}
