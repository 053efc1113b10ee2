package com.garlania.service.execution;

import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.statistics.IContainer;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.legacy.eclipse.ListenerList;
import com.garlania.service.business.validation.ValidationManager;
import com.garlania.service.execution.executors.CTSExecutor;
import com.garlania.service.execution.executors.NOExecutor;
import com.garlania.service.execution.executors.ProgressAware;
import com.garlania.service.execution.executors.SimExecutor;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.GenericState;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AExecutionManager manages execution of experiments.
 * 
 * For all options and types of experiments executors are in control.
 * Executor is responsible for running of simulation, calculation process, etc.
 * 
 * One executor is registered for one instance of experiment data.
 */
public abstract class AExecutionManager<RC extends IExperimentData, R extends IExperimentRun<RC>> implements IExecutionManager<RC, R> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AExecutionManager.class);

	private ExperimentManager experimentManager;
	private ScenarioManager   scenarioManager;
	private ValidationManager validationManager;
	private RunManager        runManager;
	private CustomTypeManager customTypeManager;
	private PersistableManager persistableManager;
	private TableManager tableManager;
	
	
	/**
	 * Listeners of execution.
	 */
	private final ListenerList<IExecutionListener<RC>> listeners = new ListenerList<>();

	/**
	 * Keyed by rc id, so there is at most one executor per id, and a later register for the same
	 * id replaces the earlier one. ConcurrentHashMap rejects null keys, so an rc with a null id
	 * throws NullPointerException here.
	 */
	protected Map<Long, AExecutor<RC, R>> rcToExecutor = new ConcurrentHashMap<>();

	protected abstract AExecutor<RC, R> createExecutor(RC rc, LocalizedMessages localizedMessages, String username);
	
	
	/**
	 * Runs experiment. 
	 * 
	 * @param rc - experiment configuration.
	 * @param username - user who runs the experiment.
	 * @param runSettings - run settings of experiment.
	 * @param localizedMessages - localized error messages.
	 */
	@Override
	public RC run(RC rc, String username, @NotNull RunSettings runSettings, LocalizedMessages localizedMessages) {
		// An rc that already has an executor is resumed rather than restarted. The new
		// runSettings, messages and username are ignored on this path.
		if (isRegistered(rc)) {
			getExecutor(rc).continueRun();
			return rc;
        }

        AExecutor<RC, R> executor = createExecutor(rc, localizedMessages, username);
        RunOptions options = configureExecutor(rc, executor, runSettings.isSkipFeasibilityCheck(), runSettings.isSkipValidation());
        initProgressListener(rc, executor);

		// Registration must happen before the executor starts, because the fire methods drop
		// events for an unregistered rc. Events raised early in the run would otherwise be lost.
		register(rc, executor);
		// The executor gets settings rebuilt from RunOptions, so the values forced in
		// configureExecutor replace the caller's flags. User settings and scenario warnings are
		// copied unchanged.
		executor.run(getWithOptions(runSettings, options), username);
        return rc;
    }

    private RunSettings getWithOptions(RunSettings runSettings, RunOptions runOptions) {
        return new RunSettings(
                runSettings.getUserSettings(),
                runSettings.isSkipScenarioWarnings(),
                runOptions.skipFeasibilityCheck,
                runOptions.skipValidation,
                runOptions.needValidateRcOnly
        );

    }

    private RunOptions configureExecutor(RC rc, AExecutor<RC, R> executor, boolean skipFeasibilityCheck, boolean skipValidation) {

        if (executor instanceof NOExecutor noExecutor) {
            noExecutor.setSkipFeasibilityCheck(skipFeasibilityCheck);
            // The stored feasibility status is cleared before each new NO or CTS run, so a result
            // from an earlier run is not reused.
            experimentManager.clearFeasibleCheckStatusById(rc.getId());
        }

        boolean needValidateRcOnly = false;
        if (executor instanceof CTSExecutor ctsExecutor) {
            // CALCULATION_ONLY overrides the caller: the feasibility check is always skipped and
            // only the rc is validated, even if skipFeasibilityCheck was passed as false.
            if (ctsExecutor.experimentData.getCalculationMode() == CalculationMode.CALCULATION_ONLY) {
                skipFeasibilityCheck = true;
                needValidateRcOnly = true;
            }

            ctsExecutor.setSkipFeasibilityCheck(skipFeasibilityCheck);
            experimentManager.clearFeasibleCheckStatusById(rc.getId());
        }

        return new RunOptions(skipFeasibilityCheck, skipValidation, needValidateRcOnly);

    }

    private void initProgressListener(RC rc, AExecutor<RC, R> executor) {
        if (executor instanceof ProgressAware progressAware) {
            // The callback captures rc and the executor's username. It fires only while the rc is
            // still registered.
            progressAware.setProgressListener(() -> fireProgressUpdated(rc, executor.getUsername()));
        }
    }

    public void fireStatisticsUpdated(RC rc, boolean isPause, String username) {
		// getState throws IllegalStateException for an unregistered rc, so this method throws even
		// on the pause path.
		ExecutionState state = getState(rc);
		// A pause always notifies listeners, because the state is no longer RUNNING once paused.
		// Otherwise updates only go out while the run is RUNNING.
		if (isPause) {
			listeners.forEach(listener -> listener.statisticsUpdated(rc, username));
			return;
		}
		if (state == null || state.getGenericState() != GenericState.RUNNING) {
			return;
		}
		listeners.forEach(listener -> listener.statisticsUpdated(rc, username));
	}

	@Override
	public void runFast(RC rc, String username, RunSettings runSettings, LocalizedMessages localizedMessages) {
		// An rc that is already registered is left alone. For any executor other than SimExecutor,
		// the created executor is discarded without being registered or run.
		if (isRegistered(rc)) return;
		AExecutor<RC, R> aExecutor = createExecutor(rc, localizedMessages, username);
		if ((aExecutor instanceof SimExecutor simExecutor)) {
			register(rc, aExecutor);
			simExecutor.setFast(true);
			simExecutor.run(runSettings, username);
		}
	}

	/**
	 * Registers executor for experiment data.
	 * 
	 * @param rc - rc is key for registered executor.
	 * @param executor - registered executor for rc.
	 */
	protected void register(RC rc, AExecutor<RC, R> executor) {
		LOGGER.debug("registered executor: {}", executor);
		rcToExecutor.put(rc.getId(), executor);
	}


	/**
	 * Stops execution of experiment.
	 * 
	 * @param ed - monitored rc.
	 */
	@Override
	public void stop(RC ed) {
		if (isRegistered(ed)) {
			rcToExecutor.get(ed.getId()).stop();
			LOGGER.debug("stop: {}", ed);
		}
	}

	/**
	 * Pauses execution of the registered rc and fires a statistics update.
	 * 
	 * @param rc which should be paused.
	 */
	@Override
	public void pause(RC rc) {
		if (isRegistered(rc)) {
			AExecutor<RC, R> executor = rcToExecutor.get(rc.getId());
			executor.pause();
			LOGGER.debug("pause: {}", rc);
			// isPause is true, so listeners get the statistics even though the executor is no
			// longer RUNNING.
			fireStatisticsUpdated(rc, true, executor.getUsername());
		}
	}

	protected void unregister(RC rc) {
		// Returns null when nothing was registered, and then logs null.
		AExecutor<RC, R> exec = rcToExecutor.remove(rc.getId());
		LOGGER.debug("unregister executor: {}", exec);
	}

	/**
	 * Fires state for monitords rc.
	 * 
	 * @param experimentData - experiment data for which state will be fired.
	 * @param state  - changed state.
	 */
	@Override
	public void fireState(RC experimentData, ExecutionState state, String username) {
		if (isRegistered(experimentData)) {
			
			// Each listener gets its own try block, so one failing listener does not stop the
			// others from receiving the state.
			listeners.forEach(l -> {
                try {
                    l.stateUpdated(experimentData, state, username);
                } catch (Exception e) {
                    LOGGER.debug("Exception", e);
                }
            });
			return;
		}
		LOGGER.warn("fired state {} by not registered executor {}", state, experimentData);
	}

	/**
	 * Fires update progress for monitored rc.
	 */
	public void fireProgressUpdated(RC rc, String username) {
		if (isRegistered(rc)) {
			// The try wraps the whole loop, so an exception from one listener skips all the
			// listeners after it.
			try {
			listeners.forEach(l -> l.progressUpdated(rc, username));
			LOGGER.debug("Progress updated for {}", rc);

			} catch (Exception e) {
				LOGGER.warn("Websocket exception: ", e);
			}
		}
	}
	/**
	 * Fires update model time for monitored rc.
	 */
	public void fireModelTimeUpdated(RC rc, String username) {
		if (isRegistered(rc)) {
			try {
				listeners.forEach(l -> l.modelTimeUpdated(rc, username));
			} catch (Exception e) {
				LOGGER.warn("Websocket exception: ", e);
			}
		}
	}

	/**
	 * Fires scenario state for monitored rc.
	 *
	 * @param rc where will be fired status.
	 * @param username - user of the experiment.
	 */
	public void fireScenarioStatus(RC rc, String username) {
		listeners.forEach(l -> {
            try {
                l.scenarioStateUpdated(rc, username);
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
        });
	}

	/**
	 * Adds listener of experiment execution.
	 */
	@Override
	public void addListener(IExecutionListener<RC> e) {
		listeners.add(e);
	}
	/**
	 * Returns experiment's executor for rc.
	 */
	@Override
	public AExecutor<RC, R> getExecutor(RC rc) {
		return rcToExecutor.get(rc.getId());
	}

	public Collection<AExecutor<RC, R>> getExecutors() {
		// This is the map's live view, so it reflects later register and unregister calls.
		return rcToExecutor.values();
	}

	/**
	 * Returns true, if rc is registered.
	 */
	@Override
	public boolean isRegistered(RC rc) {
		return getExecutor(rc) != null;
	}

	/**
	 * Interrupts execution of the experiment data.
	 */
	@Override
	public void interruptExecution(RC rc) {
		// This only removes the executor from the map. It does not call stop, so any work already
		// started is not halted here.
		unregister(rc);
	}

	/**
	 * Returns execution state of the experiment data.
	 */
	@Override
	public ExecutionState getState(RC rc) {
		if (!isRegistered(rc))
			throw new IllegalStateException();
		return getExecutor(rc).getState();
	}

	/**
	 * Finishes experiment runs.
	 * 
	 * @param experimentData - experiment data, which is finished.
	 */
	public void finish(RC experimentData) {
		if (isRegistered(experimentData)) {
			rcToExecutor.get(experimentData.getId()).finish();
			LOGGER.debug("finished: {}", experimentData);
		}
	}

	public ScenarioManager getScenarioManager() {
		return scenarioManager;
	}
	
	public ValidationManager getValidationManager() {
		return validationManager;
	}
	
	public RunManager getRunManager() {
		return runManager;
	}
	
	public CustomTypeManager getCustomTypeManager() {
		return customTypeManager;
	}

	public ExperimentManager getExperimentManager() {
		return experimentManager;
	}
	
	public void setExperimentManager(ExperimentManager experimentManager) {
		this.experimentManager = experimentManager;
	}
	
	public void setScenarioManager(ScenarioManager scenarioManager) {
		this.scenarioManager = scenarioManager;
	}
	
	public void setValidationManager(ValidationManager validationManager) {
		this.validationManager = validationManager;
	}
	
	public void setRunManager(RunManager runManager) {
		this.runManager = runManager;
	}
	
	public void setCustomTypeManager(CustomTypeManager customTypeManager) {
		this.customTypeManager = customTypeManager;
	}

	public PersistableManager getPersistableManager() {
		return persistableManager;
	}
	
	public void setPersistableManager(PersistableManager persistableManager) {
		this.persistableManager = persistableManager;
	}
	
	public TableManager getTableManager() {
		return tableManager;
	}
	public void setTableManager(TableManager tableManager) {
		this.tableManager = tableManager;
	}

	/**
	 * Continues the experiment run after pause.
	 * 
	 * @param rc - experiment data whose run is continued.
	 */
	@Override
	public void continueRun(RC rc) {
		if (isRegistered(rc)) {
			rcToExecutor.get(rc.getId()).continueRun();
			LOGGER.debug("continue run for: {}", rc);
		}
	}
	/**
	 * Sets speed of experiment data.
	 * 
	 * @param rc - experiment data for which speed will be applied.
	 */
	@Override
	public void setSpeed(RC rc, Double simSpeed) {
		if (isRegistered(rc)) {
			rcToExecutor.get(rc.getId()).setSpeed(simSpeed);
			LOGGER.debug("set speed for {} to {}", rc, simSpeed);
		}
	}

	/**
	 * Current experiment run.
	 */
	@Override
	public @NotNull R getRun(RC rc) {
		AExecutor<RC, R> executor = getExecutor(rc);
		if (executor != null) {
			return executor.getExperimentRun();
		}
		// getRun and getStatisticsContainer throw when no executor is registered for the rc.
		throw new RuntimeException("Executor is not exist for rc: "+rc.getId());
	}
	/**
	 * Return statistics container of current run.
	 */
	@Override
	public IContainer getStatisticsContainer(RC rc) {
		return getRun(rc).getStatisticsContainer();
	}

	public void addRcProperty(RC rc) {
		// The cast throws ClassCastException for an rc that is not an ExperimentData.
		experimentManager.addRcRunStatus(rc.getId(),((ExperimentData)rc).getProperty());
	}

	public void clearRcRunStatus(RC rc) {
		experimentManager.clearRcRunStatusById(rc.getId());
	}

	@Override
	public void stopAll() {
		// Executors are stopped but stay registered.
		rcToExecutor.values().forEach(AExecutor::stop);
		LOGGER.debug("All experiments was stopped");
	}

    private record RunOptions(boolean skipFeasibilityCheck, boolean skipValidation, boolean needValidateRcOnly) {
    }

}
