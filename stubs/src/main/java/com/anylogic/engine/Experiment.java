// Stand-in for the outside simulation engine: an experiment that owns an engine and builds the root agent.
package com.anylogic.engine;

import com.anylogic.engine.gui.IExperimentHost;

/**
 * Base of experiments. An experiment owns one engine and a presentation, may be run through a host,
 * and builds the model's root agent when the host launches it.
 *
 * @param <ROOT> type of the model's root agent
 */
public abstract class Experiment<ROOT extends Agent> {

	private final Engine engine;
	private final Presentation presentation = new Presentation();
	private volatile IExperimentHost host;

	protected Experiment() {
		this.engine = new Engine(this);
	}

	public Engine getEngine() {
		return engine;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public IExperimentHost getHost() {
		return host;
	}

	/**
	 * Connects the experiment to the host that launches and controls it.
	 */
	public void setup(IExperimentHost host) {
		this.host = host;
	}

	/**
	 * Builds the root agent of a new run on the given engine; the host starts the engine with it.
	 */
	public abstract ROOT createRoot(Engine engine);

	/**
	 * Ends the current run: the engine finishes and fires no further events.
	 */
	public void stop() {
		engine.finish();
	}
}
