/*
 * Runs one experiment on a background thread and drives it through pre-processing, validation,
 * route loading, execution, post-processing and saving, with a subclass supplying createRun and
 * execute. run hands the work to a fixed thread pool, and runImpl either persists a new run and
 * calls runCommon or resumes an existing one. Each step announces its progress through fireState,
 * which records the state in stateStack and forwards it to the execution manager. The volatile
 * flags and the state field are shared between the worker thread and callers such as stop, pause
 * and finish. Every path is expected to end in a failed or finished state, so that the run can be
 * saved or removed and the data unregistered.
 */
package com.garlania.service.execution;

import static com.garlania.service.execution.state.ExecutionState.idle;
import static com.garlania.service.execution.state.ExecutionState.running;
import static com.garlania.service.execution.state.ExecutionState.stopped;
import static com.garlania.service.execution.state.ExecutionStep.*;

import com.garlania.data.auth.UserSettings;
import com.garlania.data.basic.location.Location;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.RunState;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.experiment.processing.IExperimentPreProcessor;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.data.util.Timer;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.util.CancelableThread;
import com.garlania.service.business.util.CancelableThreadFactory;
import com.garlania.service.business.validation.IFeasibleCheckStatus;
import com.garlania.service.business.validation.IValidationState;
import com.garlania.service.business.validation.IValidationState.HasErrors;
import com.garlania.service.business.validation.IValidationState.HasWarnings;
import com.garlania.service.business.validation.IValidationState.Ok;
import com.garlania.service.business.validation.ValidationManager;
import com.garlania.service.execution.executors.ExecutorSettings;
import com.garlania.service.execution.executors.SimExecutor;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.localization.LocalizedMessages;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public abstract class AExecutor<RC extends IExperimentData, R extends IExperimentRun<RC>>
        implements IExecutor<RC, R> {

    /**
     * Used for GIS route downloads in initGisData and to cancel a pending load in stop.
     */
    @Getter private final ALXOnlineRouteProvider alxOnlineRouteProvider;
    @Setter protected AExecutionManager<RC, R> executionManager;
    protected RC experimentData;
    protected R experimentRun;
    /**
     * True until the first successful runCommon, and chooses between starting a fresh run and
     * calling continueRun.
     */
    protected volatile boolean newRun;
    /**
     * Latest state passed to fireState; volatile because stop and getState read it from threads
     * other than the worker.
     */
    protected volatile ExecutionState state;

    private PreprocessorExecutor<RC> preprocessorExecutor;
    private PostprocessorExecutor<RC> postprocessorExecutor;

    /**
     * Set by stop; validate reads it to report VALIDATION_STOPPED, and runImpl clears it before
     * saving a failed run.
     */
    protected volatile boolean stopped;
    /**
     * Set inside fireState when a stop-trigger state arrives while routes are still loading.
     */
    protected volatile boolean loadingRoutesStopped;
    protected volatile boolean paused;
    protected volatile boolean interrupt;
    protected volatile boolean terminate;
    /**
     * Last progress pair passed back by the route provider, starting as (0, 0) before any
     * download.
     */
    private volatile Pair<Long, Long> routesStats = Pair.of(0L, 0L);
    /**
     * Append-only history of every fired state, starting with idle from the constructor;
     * getStateStack returns this same list.
     */
    private final List<ExecutionState> stateStack = new ArrayList<>();

    @Getter protected final LocalizedMessages localizedMessages;
    protected final ExecutionPersistenceManager executionPersistenceManager;
    @Getter private UserSettings settings;
    protected final ExecutorService executorService;
    protected CancelableThread executionThread;

    /**
     * Filled elsewhere and handed to the ExperimentManager in the finally block of runImpl, even
     * when the run fails.
     */
    public IFeasibleCheckStatus feasibleCheckStatus; // TODO - move to map in ExperimentManager
    @Getter @Setter protected String username;
    @Getter protected LocalDateTime creationDateTime;

    public AExecutor(RC experimentData, LocalizedMessages localizedMessages,
                     ExecutionPersistenceManager executionPersistenceManager,
                     ALXOnlineRouteProvider alxOnlineRouteProvider,
                     ExecutorSettings executorSettings) {
        this.localizedMessages = localizedMessages;
        this.executionPersistenceManager = executionPersistenceManager;
        this.alxOnlineRouteProvider = alxOnlineRouteProvider;

        // The daemon threads come from CancelableThreadFactory, which is what lets runTask cast
        // the current thread to CancelableThread.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("alx-experiment-executor-%d")
                .setThreadFactory(new CancelableThreadFactory("alx-experiment-executor-%d")).setDaemon(true).build();
        executorService = Executors.newFixedThreadPool(executorSettings.getNThreads(), threadFactory); // TODO move to session scope?

        newRun = true;

        this.experimentData = experimentData;
        // The run object is created eagerly, so it exists before run is called and setNewRunName
        // can rename it.
        experimentRun = createRun();
        state = ExecutionState.idle();
        stateStack.add(state);
        log.debug("Created run: {}", experimentRun);
    }

    public void setNewRunName(String newRunName) {
        // finish sets experimentRun to null, so renaming after finish does nothing.
        if (experimentRun == null) {
            return;
        }
        experimentRun.setName(newRunName);
    }

    protected abstract R createRun();

    public void run(@NotNull RunSettings runSettings, String username) {
        // Settings are captured on the calling thread before the task is queued, so getSettings
        // reflects them right away.
        settings = runSettings.getUserSettings();
        executorService.execute(() -> runTask(runSettings, username));
    }

    private void runTask(RunSettings runSettings, String username) {
        try {
            log.debug("<---- Executor start running ---->");
            // Kept so that stop and finish can cancel the worker thread from another thread.
            executionThread = (CancelableThread) Thread.currentThread();

            runImpl(runSettings, username);

            log.debug("<---- Executor finish running ---->");
            // Shutting down the pool after one task means the pool accepts no further tasks, so
            // this executor serves a single run call.
            executorService.shutdown();
            if (executionThread != null) {
                executionThread.cancel();
                executionThread = null;
            }
        } catch (Exception e) {
            log.warn(toString(), e);
            // Any exception escaping runImpl is recorded as an internal error, after which the run
            // is failed and removed.
            experimentRun.setFailMessage(Messages.AExecutor_Internal_error);
            fireState(running(FAILED).failed().withError(e));
            processFailedState();
            executorService.shutdown();
        } finally {
            // Runs on success and on failure, giving subclasses one place to release their
            // resources.
            clean();
        }
    }

    protected void runImpl(RunSettings runSettings, String username) {
        log.debug("Start run with state: {}", getState());
        // A run already marked FAIL is not executed again; it goes straight to the failed-state
        // cleanup.
        if (experimentRun.getState() != RunState.FAIL) {
            try {
                fireState(running(START_FINISHED));

                if (newRun) {
                    if (addExecutionRun()) {
                        runCommon(runSettings, username);
                        // Cleared only when persisting succeeded, so a run that failed to persist
                        // is still treated as new.
                        newRun = false;
                    }
                } else {
                    continueRun();
                }
            } catch (Exception e) {
                processException(e, running(FAILED).failed().withError(e));
            } finally {
                // TODO -  refract this logic
                ExperimentManager manager = executionManager.getExperimentManager();
                if (manager != null) {
                    manager.addFeasibleCheckStatus(experimentData.getId(), feasibleCheckStatus);
                }
            }

            // check if the final stats does not match any of terminal stats
            if (state.isFailed()) {
                ExecutionState failedState = state;
                // Cleared so that the flag a stop set does not affect the failed-run save and
                // removal that follow.
                stopped = false;
                if (saveFailedRun()) {
                    // saveFailedRun fires its own states, so the failure that caused it is written
                    // back into state without firing it again.
                    state = failedState;
                }
                processFailedState();
            } else if (state.isFinished()) {
                // Finished runs only need unregistering, because runCommon has already called
                // finish.
                executionManager.unregister(experimentData);
            } else {
                throw new IllegalStateException("state = " + state);
            }
        } else {
            state = running(FAILED).failed();
            processFailedState();
        }
    }

    /**
     * Fixed order: preprocess, validate unless skipped, execute, postprocess or save the result,
     * then revert the preprocessor. Each early exit calls finish and unregister itself, and every
     * exit after the preprocessor ran also reverts it.
     */
    protected void runCommon(RunSettings runSettings, String username) {
        boolean skipValidation = runSettings.isSkipValidation();
        boolean skipScenarioWarnings = runSettings.isSkipScenarioWarnings();
        boolean needValidateRcOnly = runSettings.isNeedValidateRcOnly();

        executionManager.clearRcRunStatus(experimentData);

        if (!runPreprocessor()) {
            executionManager.finish(experimentData);
            executionManager.unregister(experimentData);
            return;
        }

        if (!skipValidation) {
            if (!validate(skipScenarioWarnings, needValidateRcOnly, username)) {
                // The preprocessor may have changed the experiment data, so it is undone before
                // giving up after validation.
                revertPreprocessor();
                executionManager.finish(experimentData);
                executionManager.unregister(experimentData);
                return;
            }
        }

        try {
            executeCommon();
        } catch (Exception e) {
            revertPreprocessor();
            // Failure while executing is reported through processException, which also finishes
            // and unregisters.
            processException(e, running(FAILED).failed(e));
            return;
        }

        if (!runPostprocessor()) {
            revertPreprocessor();
            // A failed postprocessor or save has already finished and unregistered through
            // processException or runImpl's failed branch, so that is repeated only when the state
            // is not failed.
            if (!state.isFailed()) {
                executionManager.finish(experimentData);
                executionManager.unregister(experimentData);
            }
            return;
        }

        revertPreprocessor();

        log.debug("Finish run correctly");
        // Idle is fired before the RC property is added and the manager is told the run finished.
        fireState(idle());

        executionManager.addRcProperty(experimentData);
        executionManager.finish(experimentData);
        executionManager.unregister(experimentData);
    }

    private void executeCommon() {
        Scenario scenario = experimentData.getScenario();
        ScenarioManager scenarioManager = executionManager.getScenarioManager();
        // With no scenario or no scenario manager nothing is executed, and runCommon goes on to
        // postprocessing as if execution had succeeded.
        if (scenario == null || scenarioManager == null) {
            return;
        }

        ScenarioType scenarioType = scenario.getType();
        log.debug("scenario type: {}", scenarioType);

        String timerId = "Experiment execution time of scenario: " + scenario;
        // The timer is ended only when execute succeeds; on failure it is left running.
        Timer.start(timerId);

        scenarioManager.prepareScenario(scenario);
        log.debug("<---------- Start execution ---------->");
        boolean isExecute = execute();
        log.debug("<---------- Finish execution with success: {} ---------->", isExecute);
        if (!isExecute) {
            processFailedExecute();
            return;
        }

        // TODO - add this stats as a property
        Timer.end(timerId);

        // Simulation executors are stopped straight after a successful execute, which also shuts
        // down the pool and cancels the worker thread.
        if (this instanceof SimExecutor) {
            log.debug("Stop triggered after successful execution of simulation with animation experiment");
            stop();
        }
    }

    /**
     * Undoes the preprocessor and releases the data when execute returns false; no failed state is
     * fired here.
     */
    private void processFailedExecute() {
        revertPreprocessor();
        executionManager.finish(experimentData);
        executionManager.unregister(experimentData);
    }

    protected abstract boolean execute();

    // TODO - move to state processor
    protected void processFailedState() {
        // A failure during removal is only logged, so the stopped-failed state is fired and the
        // data released in any case.
        try {
            removeRun();
        } catch (Exception e) {
            log.error("Remove run exception: ", e);
        }
        fireState(stopped().failed());
        executionManager.unregister(experimentData);
        executionManager.finish(experimentData);
    }

    /**
     * Each state is logged, stored as the current state, appended to stateStack and then forwarded
     * to the execution manager together with the username.
     */
    protected final void fireState(ExecutionState state) {
        log.debug("State changed from {} to {}", getState(), state);
        // Moving from route loading to a stop trigger sets loadingRoutesStopped before the state
        // is replaced, because the old state is needed for the check.
        if (getState().isRoutesLoading() && state.isStopTrigger()) {
            loadingRoutesStopped = true;
        }
        this.state = state;
        stateStack.add(state);

        executionManager.fireState(experimentData, state, getUsername());
    }

    public final void fireStatisticsUpdated(RC rc, boolean isPause) {
        executionManager.fireStatisticsUpdated(rc, isPause, getUsername());
    }

    /**
     * The validation state is used only for logging; listeners receive just the data and the
     * username.
     */
    protected final void fireScenarioStatus(RC rc, IValidationState state, String username) {
        log.debug("Status of scenario changed to {}", state);
        executionManager.fireScenarioStatus(rc, username);
    }

    /**
     * Returns false and logs a warning when a new state follows a terminal one; otherwise returns
     * true.
     */
    private boolean checkStateChange(ExecutionState oldState, ExecutionState newState) {
        if (oldState.isTerminal()) {
            log.warn("{}: after triggering of terminal state {} we have fired one more state {}", this, oldState, newState);
            return false;
        }
        return true;
    }

    protected boolean validate(boolean skipScenarioWarnings, boolean needValidateRcOnly, String username) {
        ValidationManager manager = executionManager.getValidationManager();

        // Validates a copy of the experiment data; the outcome is read back afterwards from the
        // validation manager.
        manager.validateRCCopy(experimentData, skipScenarioWarnings, needValidateRcOnly, username);

        if (stopped) {
            fireState(stopped().withStep(VALIDATION_STOPPED));
            return false;
        }
        // Interrupt or terminate ends validation quietly, without firing any state.
        if (interrupt || terminate) {
            return false;
        }

        IValidationState scenarioValidationStatus = manager.getScenarioState(experimentData.getScenario().getScenarioId());
        fireScenarioStatus(experimentData, scenarioValidationStatus, username);

        IValidationState rcValidationStatus = manager.getRcState(experimentData);
        // Calculation-only cost-to-serve data is judged on its own RC status, and its errors or
        // warnings fire running states that are not marked failed.
        if ((experimentData instanceof CostToServeData) && ((CostToServeData) experimentData).isCalculationOnly()) {
            if (rcValidationStatus instanceof HasErrors) {
                fireState(running(VALIDATION_HAS_ERRORS));
                return false;
            }
            if (!skipScenarioWarnings && rcValidationStatus instanceof HasWarnings) {
                fireState(running(VALIDATION_HAS_WARNINGS));
                return false;
            }

            fireState(running(VALIDATION_OK));
            return true;
        }

        // For other data, errors in either the scenario or the RC fail the run, so runImpl will
        // later save it as failed.
        if ((scenarioValidationStatus instanceof HasErrors) || (rcValidationStatus instanceof HasErrors)) {
            fireState(running(VALIDATION_HAS_ERRORS).failed());
            return false;
        }
        // Warnings block the run only when skipScenarioWarnings is false; for example, scenario
        // HasWarnings with the flag false gives VALIDATION_HAS_WARNINGS and false.
        if (!skipScenarioWarnings && ((scenarioValidationStatus instanceof HasWarnings)
                || (rcValidationStatus instanceof HasWarnings))) {
            fireState(running(VALIDATION_HAS_WARNINGS).failed());
            return false;
        }
        // Any status that is neither errors nor warnings, Ok or not, passes with VALIDATION_OK.
        if (rcValidationStatus instanceof Ok) {
            fireState(running(VALIDATION_OK));
            return true;
        }
        fireState(running(VALIDATION_OK));
        return true;
    }

    protected boolean runPreprocessor() {
        // Data without a pre-processor custom type skips this step and counts as success.
        if (!experimentData.checkCustomType(IExperimentPreProcessor.class)) {
            return true;
        }
        preprocessorExecutor = new PreprocessorExecutor<>(experimentData, this);
        fireState(running(PRE_PROCESSOR_STARTED));
        try {
            PreprocessorExecutionResult result = preprocessorExecutor.run(experimentRun);
            // CANCEL fires an uninterruptable running state and FAIL a failed one, and both stop
            // the run; SUCCESS continues, and any other result returns true without firing a
            // finished state.
            switch (result) {
                case CANCEL:
                    fireState(running(PRE_PROCESSOR_CANCELS_EXECUTION).uninterruptable());
                    return false;
                case FAIL:
                    fireState(running(PRE_PROCESSOR_FAILED).failed());
                    return false;
                case SUCCESS:
                    fireState(running(PRE_PROCESSOR_FINISHED));
                    break;
                default:
                    return true;
            }
        } catch (Exception e) {
            processException(e, running(PRE_PROCESSOR_FAILED).failed(e));
            return false;
        }
        return true;
    }

    protected void revertPreprocessor() {
        if (preprocessorExecutor != null) {
            preprocessorExecutor.revert();
        }
    }

    protected boolean runPostprocessor() {
        // Without a post-processor, saving the run as RESULT is the step whose outcome decides
        // success.
        if (!experimentData.checkCustomType(IExperimentPostProcessor.class)) {
            return saveResultRun();
        }
        postprocessorExecutor = new PostprocessorExecutor<>(experimentData, this);
        fireState(running(POST_PROCESSOR_STARTED));
        try {
            PostprocessorExecutionResult result = postprocessorExecutor.run(experimentRun);
            switch (result) {
                case CANCEL:
                    // A post-processor cancel is reported as a stopped state, not as a failure.
                    fireState(stopped().withStep(POST_PROCESSOR_CANCELS_EXECUTION));
                    return false;
                case FAIL:
                    fireState(running(POST_PROCESSOR_FAILED).failed());
                    return false;
                case SUCCESS:
                    fireState(running(POST_PROCESSOR_FINISHED));
                    return true;
                default:
                    return true;
            }
        } catch (Exception e) {
            processException(e, running(POST_PROCESSOR_FAILED).failed(e));
            return false;
        }
    }

    @Override
    public Pair<Long, Long> getRoutesStats() {
        return routesStats;
    }

    /**
     *
     * @param distanceOnly - obtain distance only
     */
    protected void initGisData(boolean distanceOnly) {
        initGisData(distanceOnly, experimentData);
    }

    // TODO - remove this redundant logic
    /**
     * @param data - more precise data, which is needed to initialize
     */
    protected void initGisData(final boolean distanceOnly, final IExperimentData data) {
        // Every progress callback stores the new pair and fires DOWNLOAD_ROUTES_STARTED again, so
        // listeners can read fresh numbers through getRoutesStats.
        Runnable gisDataInitializer = () -> {
            alxOnlineRouteProvider.initGISData(data, distanceOnly, pair -> {
                routesStats = pair;
                fireState(running(DOWNLOAD_ROUTES_STARTED));
            });
        };
        initGisData(distanceOnly, gisDataInitializer);
    }

    // TODO - remove this redundant logic
    /**
     * @param dataList - more precise data, which is needed to initialize
     */
    protected void initGisData(final boolean distanceOnly, final List<? extends IExperimentData> dataList) {
        // Same as the single-item variant, but routes are requested for a whole list of data.
        Runnable gisDataInitializer = () -> {
            alxOnlineRouteProvider.initGISData(dataList, distanceOnly, pair -> {
                routesStats = pair;
                fireState(running(DOWNLOAD_ROUTES_STARTED));
            });
        };
        initGisData(distanceOnly, gisDataInitializer);
    }

    // TODO - remove this redundant logic
    /**
     * @param data - more precise data, which is needed to initialize
     */
    protected void initGisData(final boolean distanceOnly, final IExperimentData data, Map<Location, Set<Location>> toDownload) {
        // Restricts the download to the given origin-to-destinations map.
        Runnable gisDataInitializer = () -> {
            alxOnlineRouteProvider.initGISData(data, distanceOnly, toDownload, pair -> {
                routesStats = pair;
                fireState(running(DOWNLOAD_ROUTES_STARTED));
            });
        };
        initGisData(distanceOnly, gisDataInitializer);
    }

    /**
     * Start and finish states are fired only when the current state is not terminal, so a run that
     * was stopped or failed meanwhile keeps that state.
     */
    private void initGisData(boolean distanceOnly, @NotNull Runnable gisDataInitializer) {
        if (!getState().isTerminal()) {
            fireState(running(DOWNLOAD_ROUTES_STARTED));
        }
        try {
            log.debug("* * * * * Start loading routes * * * * *");
            gisDataInitializer.run();
            log.debug("* * * * * Finish loading routes * * * * *");
        } catch (Exception e) {
            // A download failure finishes and unregisters the data, and the method returns before
            // any finished state.
            processException(e, running(DOWNLOAD_ROUTES_FAILED).failed(e));
            log.warn("Exception while routes loading trace: ", e);
            return;
        }
        if (!getState().isTerminal()) {
            fireState(running(DOWNLOAD_ROUTES_FINISHED));
        }
    }

    /**
     * Persists the run in EXECUTION state; on failure the state goes to ADD_RUN_FAILED and false
     * stops runImpl from running the experiment.
     */
    protected boolean addExecutionRun() {
        try {
            fireState(running(ADD_RUN_STARTED));
            experimentRun.setState(RunState.EXECUTION);
            executionPersistenceManager.persist(experimentRun);
            fireState(running(ADD_RUN_FINISHED));
            return true;
        } catch (Exception e) {
            processException(e, running(ADD_RUN_FAILED).failed(e));
            return false;
        }
    }

    protected boolean saveFailedRun() {
        try {
            // Every state fired while saving a failed run carries the failed mark, so the run
            // keeps counting as failed.
            fireState(running(SAVE_FAILED_RUN_STARTED).failed());
            experimentRun.setState(RunState.FAIL);
            executionPersistenceManager.save(experimentRun);
            fireState(running(SAVE_FAILED_RUN_FINISHED).failed());
            return true;
        } catch (Exception e) {
            processException(e, running(SAVE_FAILED_RUN_FAILED).failed());
            return false;
        }
    }

    protected void removeRun() {
        fireState(running(REMOVE_RUN_STARTED));
        // Scenario default RC and dashboard data are updated before removal, while the run's data
        // is still available.
        executionPersistenceManager.updateScenarioDefaultRC(experimentRun);
        executionPersistenceManager.updateDashboardData(experimentRun, localizedMessages);

        // Only a run that has an id is removed from storage; either way it is marked REMOVED in
        // memory.
        if (experimentRun.getId() != null) {
            executionPersistenceManager.remove(experimentRun);
        }

        experimentRun.setState(RunState.REMOVED);
        fireState(running(REMOVE_RUN_FINISHED));
    }

    protected boolean saveResultRun() {
        try {
            fireState(running(SAVE_RESULT_STARTED));
            // Dashboard data is updated before the run is marked RESULT and saved.
            executionPersistenceManager.updateDashboardData(experimentRun, localizedMessages);
            experimentRun.setState(RunState.RESULT);
            executionPersistenceManager.save(experimentRun);
            fireState(running(SAVE_RESULT_FINISHED));
            return true;
        } catch (Exception e) {
            processException(e, running(SAVE_RESULT_FAILED).failed(e));
            return false;
        }
    }

    /**
     * Stores the exception message as the fail description, fires the given state, then finishes
     * and unregisters the data.
     */
    protected void processException(Exception e, ExecutionState failedState) {
        log.warn(experimentData.getScenario().getName(), e);
        experimentRun.setFailDescription(e.getMessage());
        fireState(failedState);
        executionManager.finish(experimentData);
        executionManager.unregister(experimentData);
    }

    @Override
    public void stop() {
        log.debug("Experiment: {} was stopped", experimentData.getId());
        // Stopping a terminal run has no effect. Otherwise STOP_STARTED is fired first, so a route
        // download in progress is flagged as stopped, then the load is cancelled, the worker
        // thread cancelled and the pool shut down.
        if (!state.isTerminal()) {
            fireState(running(STOP_STARTED).uninterruptable());
            stopped = true;
            alxOnlineRouteProvider.cancelLoad(experimentData);
            if (executionThread != null) {
                executionThread.cancel();
                log.debug("{} thread is canceled", executionThread.getName());
            }
            executorService.shutdown();
        }
    }

    protected void pause() {
        // Fires the pause state first and then sets the flag that running code reads.
        fireState(ExecutionState.pause());
        paused = true;
    }

    public void continueRun() {
        // Also used by runImpl to resume a run that has already been persisted.
        fireState(ExecutionState.continueRun());
        paused = false;
    }

    protected void clean() {
        // this method should used it subclasses
    }

    @Override
    public CancelableThread getExecutionThread() {
        return executionThread;
    }

    @Override
    public List<ExecutionState> getStateStack() {
        return stateStack;
    }

    protected void interrupt() {
        interrupt = true;
    }

    /**
     * Interrupts the experiment and the manager's execution, then drops the run and the thread;
     * afterwards getExperimentRun returns null.
     */
    public void finish() {
        if (getExperiment() != null) {
            getExperiment().interrupt();
        }
        if (executionManager != null) {
            executionManager.interruptExecution(experimentData);
        }
        experimentRun = null;
        if (executionThread != null) {
            executionThread.cancel();
        }
        executionThread = null;
    }

    @Override
    public RC getRC() {
        return experimentData;
    }

    @Override
    public R getExperimentRun() {
        return experimentRun;
    }

    @Override
    public ExecutionState getState() {
        return state;
    }

    public void initStartDateTime() {
        this.creationDateTime = LocalDateTime.now();
    }

    @Override
    public String toString() {
        // A null scenario is printed as a null scenarioId instead of failing.
        return String.format("Class: %s, scenarioId: %s, state: %s", this.getClass().getSimpleName(),
                experimentData.getScenario() != null ? experimentData.getScenario().getId() : null, state);
    }

}
