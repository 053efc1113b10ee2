// Stand-in for the outside simulation engine: the host that launches and controls an experiment.
package com.anylogic.engine.gui;

import com.anylogic.engine.Experiment;

/**
 * Launches an experiment's run, passes control commands to it and reports its progress.
 */
public interface IExperimentHost {

	Experiment<?> getExperiment();

	/**
	 * Share of the run done, as Engine.getProgress reports it.
	 */
	double getProgress();

	/**
	 * Control command: "run", "pause", "stop", or "setspeed" with the real-time scale as argument.
	 */
	void executeCommand(String command, String argument);

	/**
	 * Starts the experiment's engine on a new root agent.
	 *
	 * @param wait whether to return only when the run has ended
	 * @param run  whether to start running at once; otherwise the engine waits for "run"
	 */
	void launch(boolean wait, boolean run);

	/**
	 * Ends the run and releases the host.
	 */
	void close();
}
