/*
 * Abstract executor base that supplies two lifecycle steps for AExecutor subclasses: marking a run
 * as executing and saving its results. Each step fires a started state, does its work, fires a
 * finished state and returns true. Any exception instead goes to processException with a failed
 * state for that step, and the step returns false. Saving persists the run through the execution
 * persistence manager and then through RunManager, which is given callbacks that report statistics
 * progress.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.RunState;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.AExecutor;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.LocalizedMessages;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class TempExecutorOverride<RC extends IExperimentData, R extends IExperimentRun<RC>> extends AExecutor<RC, R> {

	protected TempExecutorOverride(RC rc, final LocalizedMessages localizedMessages, final ExecutionPersistenceManager executionPersistenceManager,
			final ALXOnlineRouteProvider alxOnlineRouteProvider,
			final ExecutorSettings executorSettings) {
		super(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
	}

	@Override
	protected boolean addExecutionRun() {
		try {
			fireState(ExecutionState.running(ExecutionStep.ADD_RUN_STARTED));

			// Mark the run as executing
			this.experimentRun.setState(RunState.EXECUTION);
			log.debug("run change state to {}", this.experimentRun.getState());

			fireState(ExecutionState.running(ExecutionStep.ADD_RUN_FINISHED));
			return true;
		} catch (Exception e) {
			// failed(e) sets the failure flag and copies the exception message into the state
			// text, so listeners can show the cause.
			processException(e, ExecutionState.running(ExecutionStep.ADD_RUN_FAILED).failed(e));
			return false;
		}
	}

	@Override
	protected boolean saveResultRun() {
		try {
			// While the current step is DOWNLOAD_ROUTES_STARTED, or route loading was stopped,
			// nothing is persisted and true is returned, so callers treat the step as succeeded.
			if (this.state.isRoutesLoading() || this.loadingRoutesStopped) {
				return true;
			}

			fireState(ExecutionState.running(ExecutionStep.SAVE_RESULT_STARTED));
			this.executionPersistenceManager.updateScenarioDefaultRC(this.experimentRun);
			this.executionPersistenceManager.updateDashboardData(this.experimentRun, localizedMessages);
			// The state moves to RESULT only after the scenario and dashboard updates succeed, and
			// before RunManager.add, so the run handed to RunManager already carries RESULT.
			this.experimentRun.setState(RunState.RESULT);
			log.debug("Run change state to {}", this.experimentRun.getState());

			// Persist the run, reporting statistics progress
			RunManager runManager = this.executionManager.getRunManager();
			// RunManager receives two callbacks that fire the statistics-started and
			// statistics-finished steps; SAVE_RESULT_FINISHED is fired only after add returns.
			runManager.add(this.experimentRun,
					() -> fireState(ExecutionState.running(ExecutionStep.SAVE_STATISTICS_STARTED)),
					() -> fireState(ExecutionState.running(ExecutionStep.SAVE_STATISTICS_FINISHED)));
			fireState(ExecutionState.running(ExecutionStep.SAVE_RESULT_FINISHED));
			return true;
		} catch (Exception e) {
			processException(e,ExecutionState.running(ExecutionStep.SAVE_RESULT_FAILED).failed(e));
			return false;
		}
	}

}
