/*
 * Executor for variation experiments. execute resolves the scenario's custom types and builds a
 * VariationExp from the experiment data and the managers. It wires that experiment to the current
 * run and progress listener, loads GIS data, and runs it unless the executor has been stopped.
 * stop interrupts the experiment once it exists. Call setProgressListener before execute, because
 * execute copies the listener into the experiment when it builds it.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.variation.AVariationRun;
import com.garlania.data.experiment.variation.IVariationExperiment;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.variation.VariationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.LocalizedMessages;

public class VariationExecutor extends TempExecutorOverride<VariationExperimentData, VariationRun> implements ProgressAware {

	/**
	 * Listener reported through ProgressAware; it is handed to each experiment that execute
	 * creates.
	 */
	private IExperimentListener experimentListener;

	/**
	 * Stays null until execute runs, which is why stop checks it first.
	 */
	private VariationExp experiment;

	public VariationExecutor(final VariationExperimentData variationExperimentData, final LocalizedMessages localizedMessages,
			final ExecutionPersistenceManager executionPersistenceManager,
			final ALXOnlineRouteProvider alxOnlineRouteProvider,
			final ExecutorSettings executorSettings) {
		super(variationExperimentData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
	}

	@Override
	protected VariationRun createRun() {
		return new VariationRun(Messages.Text_Result, experimentData);
	}

	@Override
	protected boolean execute() {
		// Resolve custom types of the scenario
		this.executionManager.getCustomTypeManager().resolveScenario(this.experimentData.getScenario());

		// Create the Experiment
		this.experiment =
				new VariationExp((IVariationExperiment) this.experimentData, this.executionManager.getScenarioManager(), this.executionManager.getExperimentManager(),
						getLocalizedMessages(), getAlxOnlineRouteProvider(), getUsername());
		this.experiment.setRun((AVariationRun) this.experimentRun);
		// The experiment keeps this reference, so a listener set later through setProgressListener
		// does not reach it.
		this.experiment.setExperimentListener(this.experimentListener);
		initGisData(true);

		// Setup has already happened at this point; a stopped executor returns true here, so a
		// stop counts as success rather than failure.
		try {
			// Skip if stopped
			if (this.stopped) {
				return true;
			}

			// Run experiment
			this.experiment.run();
			return true;
		} catch (Exception e) {
			// Any exception from running the experiment fails the run with its cause and is
			// reported as false.
			processException(e, ExecutionState.running(ExecutionStep.FAILED).failed(e));
			return false;
		}
	}

	@Override
	public VariationExp getExperiment() {
		return this.experiment;
	}

	@Override
	public IExperimentListener getProgressListener() {
		return this.experimentListener;
	}

	@Override
	public void setProgressListener(IExperimentListener experimentListener) {
		this.experimentListener = experimentListener;
	}

	@Override
	public void stop() {
		super.stop();
		// A stop can arrive before execute has created the experiment, so the interrupt is skipped
		// in that case.
		if (getExperiment() != null) {
			getExperiment().interrupt();
		}
	}

	@Override
	protected void clean() {
		// Cleanup here consists only of requesting a garbage collection.
		GarbageCollectorUtils.startGarbageCollector();
	}

}
