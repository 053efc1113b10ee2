// Stand-in for the outside simulation engine: a host that runs an experiment on a thread of its own.
package com.anylogic.engine.gui;

import com.anylogic.engine.Engine;
import com.anylogic.engine.Experiment;

import java.util.Locale;

/**
 * Runs an experiment's engine on a daemon thread (in real time while the engine's real-time mode is
 * on) and passes commands to it. A host launches its experiment once.
 */
public class ExperimentHost implements IExperimentHost {

	/** How long close waits for the run thread to end, in milliseconds. */
	private static final long CLOSE_WAIT_MS = 10_000;
	/** How long "run" waits for a pausing run thread to end, in milliseconds. */
	private static final long RESUME_WAIT_MS = 1_000;

	private final Experiment<?> experiment;
	private boolean launched;
	private boolean closed;
	private Thread runThread;

	public ExperimentHost(Experiment<?> experiment) {
		if (experiment == null) {
			throw new IllegalArgumentException("An experiment is required");
		}
		this.experiment = experiment;
	}

	@Override
	public Experiment<?> getExperiment() {
		return experiment;
	}

	@Override
	public double getProgress() {
		return experiment.getEngine().getProgress();
	}

	@Override
	public void launch(boolean wait, boolean run) {
		Thread started;
		synchronized (this) {
			if (launched || closed) {
				throw new IllegalStateException("The experiment host was already launched");
			}
			launched = true;
			Engine engine = experiment.getEngine();
			engine.start(experiment.createRoot(engine));
			if (run) {
				startRunThread();
			}
			started = runThread;
		}
		if (wait && started != null) {
			try {
				started.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs the engine on a new thread if it is paused. A run thread that is just pausing is given
	 * a moment to end first.
	 */
	private void startRunThread() {
		Engine engine = experiment.getEngine();
		if (runThread != null && runThread.isAlive() && engine.isPausing()) {
			try {
				runThread.join(RESUME_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (engine.getState() != Engine.State.PAUSED || (runThread != null && runThread.isAlive())) {
			return;
		}
		runThread = new Thread(engine::run, "experiment-host-run");
		runThread.setDaemon(true);
		runThread.start();
	}

	@Override
	public synchronized void executeCommand(String command, String argument) {
		if (closed) {
			throw new IllegalStateException("The experiment host is closed");
		}
		Engine engine = experiment.getEngine();
		switch (command == null ? "" : command.toLowerCase(Locale.ROOT)) {
			case "run" -> startRunThread();
			case "pause" -> engine.pause();
			case "stop" -> engine.finish();
			case "setspeed" -> engine.setRealTimeScale(Double.parseDouble(argument));
			default -> throw new IllegalArgumentException("Unknown experiment command: " + command);
		}
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		experiment.getEngine().finish();
		if (runThread != null) {
			try {
				runThread.join(CLOSE_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
