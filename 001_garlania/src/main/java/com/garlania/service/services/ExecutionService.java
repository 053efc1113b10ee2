/*
 * Forwards run, pause, continue, stop, speed and status requests for an experiment to the
 * execution manager registered for its type, after loading the experiment data by id through the
 * experiment manager. The run paths build RunSettings from the user's stored settings and optional
 * caller flags. They clear the waiting status kept by the AWaitingStatusProcessStorage base, apply
 * the PLE edition restrictions and reset chart state before handing off. stop sets that waiting
 * status instead. When a type has no registered manager, control calls do nothing and lookups give
 * null or idle. Live executors from all managers are also reported as administration processes and
 * execution metadata, and stored run status details are converted into API form.
 */
package com.garlania.service.services;

import com.garlania.data.DateUtils;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.experiment.ApiExecutionMeta;
import com.garlania.service.api.experiment.ApiExecutionState;
import com.garlania.service.api.experiment.ApiRunExperiment;
import com.garlania.service.api.experiment.ApiRunStatusDetails;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;
import com.garlania.service.business.util.CancelableThread;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.execution.AExecutionManager;
import com.garlania.service.execution.AExecutor;
import com.garlania.service.execution.IExecutionManager;
import com.garlania.service.execution.IExecutor;
import com.garlania.service.execution.RunSettings;
import com.garlania.service.execution.executors.SimExecutor;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.mapper.UserSettingsMapper;
import com.anylogic.engine.gui.IExperimentHost;

import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Service used to manage the launch and monitoring of experiments
 */
@Slf4j
@Component
public class ExecutionService extends AWaitingStatusProcessStorage implements IAdministrationProcesses {

    /**
     * Experiment types that checkRunRestrictions rejects, but only when the configuration reports
     * the PLE edition. Set.of makes this set immutable.
     */
    private final static Set<ExperimentType> PLE_RESTRICTED_EXPERIMENT_TYPES = Set.of(ExperimentType.GFA_WITH_ROADS,ExperimentType.COST_TO_SERVE);

    private final ExperimentManager experimentManager;
    /**
     * One execution manager per experiment type. When a type has no entry, every lookup below
     * gives null, so control calls for it do nothing and queries return null or idle.
     */
    private final Map<ExperimentType, AExecutionManager<?, ?>> executionManagers;
    private final IAlxMessageSource messageSource;
    private final UserSettingsService userSettingsService;
    private final UserSettingsMapper userSettingsMapper;

    private final BusinessConfiguration businessConfiguration;

    public ExecutionService(
            ExperimentManager experimentManager,
            Map<ExperimentType, AExecutionManager<?, ?>> executionManagers,
            IAlxMessageSource messageSource,
            UserSettingsService userSettingsService, UserSettingsMapper userSettingsMapper,
            BusinessConfiguration businessConfiguration) {
        this.experimentManager = experimentManager;
        this.executionManagers = executionManagers;
        this.messageSource = messageSource;
        this.userSettingsService = userSettingsService;
        this.userSettingsMapper = userSettingsMapper;
        this.businessConfiguration = businessConfiguration;
    }

    /**
     * Run quickly an experiment.
     *
     * @param rcId   the experiment ID
     * @param username the user name
     * @return the run experiment response
     */
    public ApiRunExperiment runFast(long rcId, String username, boolean skipScenarioWarnings, Locale locale) {
        IExperimentData rc = runFastInternal(rcId, username, skipScenarioWarnings, locale);
        return new ApiRunExperiment(rc, false);
    }

    /**
     * Run quickly an experiment, without skipping scenario warnings.
     *
     * @param rcId the experiment ID
     * @param username the user name
     * @return the run experiment object
     */
    public IExperimentRun<?> runFast(long rcId, String username, Locale locale) {
        IExperimentData rc = runFastInternal(rcId, username, false, locale);
        // The manager is looked up again to fetch the run object. The result is null when the type
        // has no manager, even though runFastInternal has already completed.
        return Optional.ofNullable(getExecutionManager(rc.getType(), null)).map(m -> m.getRun(rc)).orElse(null);
    }

    public IExperimentData runFastInternal(long rcId, String username, boolean skipScenarioWarnings, Locale locale) {
        // requireNonNull throws NullPointerException when the user has no stored settings, before
        // any state in this service is touched.
        UserSettings settings = userSettingsMapper.mapToDomainModel(Objects.requireNonNull(userSettingsService.getSettings(username)));
        // The feasibility skip comes straight from the user settings, but the validation skip is
        // kept only outside PLE. For example, a user with skipValidation true on PLE gets false
        // here.
        RunSettings runSettings = new RunSettings(settings, skipScenarioWarnings, settings.isSkipFeasibilityCheck(), settings.isSkipValidation() && businessConfiguration.isNotPLE());
        // Clears any waiting status that stop set for this id. Unlike runInternal, this path does
        // not clear status, iteration or notified variations.
        removeWaitingStatus(rcId);

        // Retrieving experiment data
        IExperimentData rc = getExperimentData(rcId);
        // Runs before the chart reset and the manager call, so a rejected PLE run starts nothing
        // and leaves chart state unchanged. The waiting status has already been removed by this
        // point.
        checkRunRestrictions(rc);

        // Reset the chart shown state
        experimentManager.reSetChartShown(rc);

        // Retrieving the appropriate execution manager for the experiment type
        IExecutionManager manager = getExecutionManager(rc.getType(), null);

        // With no manager for the type, the data is returned and nothing is started.
        if (manager != null) {
            // Starting experiment execution
            manager.runFast(rc, username, runSettings, new LocalizedMessages(locale, messageSource));
        }

        return rc;
    }

    /**
     * Run an experiment with options defined in user settings.
     *
     * @param rcId                the experiment ID
     * @param username            the user name
     * @param skipScenarioWarnings skip scenario warnings
     * @return the run experiment response
     */
    public ApiRunExperiment run(long rcId, String username, boolean skipScenarioWarnings, Locale locale) {
        UserSettings userSettings = userSettingsMapper.mapToDomainModel(Objects.requireNonNull(userSettingsService.getSettings(username)));
        boolean skipFeasibilityCheck = userSettings != null && userSettings.isSkipFeasibilityCheck();
        boolean skipValidation = userSettings != null && userSettings.isSkipValidation();
        // Same PLE rule as in runFastInternal: the validation skip is dropped on PLE, while the
        // scenario-warning skip comes from the caller.
        RunSettings runSettings = new RunSettings(userSettings, skipScenarioWarnings, skipFeasibilityCheck, skipValidation && businessConfiguration.isNotPLE());
        IExperimentData rc = runInternal(rcId, username, runSettings, locale);
        return new ApiRunExperiment(rc, false);
    }

    /**
     * Run an experiment with options defined in user settings.
     *
     * @param rcId                the experiment ID
     * @param username            the user name
     */
    public IExperimentRun<?> run(long rcId, String username, Locale locale) {
        UserSettings userSettings = userSettingsService.requireUserSettings(username);
        // Scenario warnings are never skipped in this overload. Both check flags come from the
        // user's settings, with the same PLE rule for validation.
        RunSettings runSettings = new RunSettings(userSettings, false, userSettings.isSkipFeasibilityCheck(), userSettings.isSkipValidation() && businessConfiguration.isNotPLE());
        IExperimentData rc = runInternal(rcId, username, runSettings, locale);
        return Optional.ofNullable(getExecutionManager(rc.getType(), null)).map(m -> m.getRun(rc)).orElse(null);
    }

    /**
     * Run an experiment with specific options (not user settings).
     *
     * @param rcId                the experiment ID
     * @param username            the user name
     * @param skipScenarioWarnings skip warnings in the scenario
     * @param skipFeasibilityCheck  skip the feasibility check of the model
     * @param skipValidation        skip the validation of the model
     * @return the run experiment response
     */
    public ApiRunExperiment run(long rcId, String username, boolean skipScenarioWarnings, boolean skipFeasibilityCheck, boolean skipValidation, Locale locale) {
        UserSettings userSettings = userSettingsService.requireUserSettings(username);
        // Unlike the other run overloads, skipValidation is passed through as given, with no PLE
        // override. The user settings travel only inside RunSettings.
        RunSettings runSettings = new RunSettings(userSettings, skipScenarioWarnings, skipFeasibilityCheck, skipValidation);
        IExperimentData rc = runInternal(rcId, username, runSettings, locale);
        return new ApiRunExperiment(rc, false);
    }

    /**
     * Shared by the three run overloads. It resets per-run bookkeeping (waiting status, status and
     * iteration, notified variations) before the data is loaded, so these resets happen even if
     * checkRunRestrictions then throws.
     */
    private IExperimentData runInternal(long rcId, String username, @NotNull RunSettings runSettings, Locale locale) {
        removeWaitingStatus(rcId);
        experimentManager.clearStatusAndIterationByRcId(rcId);
        experimentManager.clearNotificatedVariations(rcId);

        // Retrieving experiment data
        IExperimentData rc = getExperimentData(rcId);
        checkRunRestrictions(rc);

        // Reset the chart shown state
        experimentManager.reSetChartShown(rc);

        // Retrieving the appropriate execution manager for the experiment type
        IExecutionManager executionManager = getExecutionManager(rc.getType(), locale);

        if (executionManager != null) {
            // Starting experiment execution
            executionManager.run(rc, username, runSettings, new LocalizedMessages(locale, messageSource));
        }

        return rc;
    }

    public ApiRunExperiment onPause(long rcId, Locale locale) {
        // The data is loaded first, because the manager is chosen by the experiment's type.
        IExperimentData rc = getExperimentData(rcId);

        // Retrieving the appropriate execution manager for the experiment type
        IExecutionManager manager = getExecutionManager(rc.getType(), locale);

        // We pause experiment execution
        if (manager != null) {
            manager.pause(rc);
        }

        // The response wraps the same experiment data, with false as its second argument, whether
        // or not a manager was found.
        return new ApiRunExperiment(rc, false);
    }

    /**
     * Continue the experiment.
     *
     * @param rcId the experiment ID
     * @return the run experiment response
     */
    public ApiRunExperiment onContinue(long rcId, Locale locale) {
        IExperimentData rc = getExperimentData(rcId);

        // Retrieving the appropriate execution manager for the experiment type
        IExecutionManager manager = getExecutionManager(rc.getType(), locale);

        // We continue experiment execution
        if (manager != null) {
            // Same pattern as onPause: with no manager for the type, nothing happens, but a
            // response is still returned.
            manager.continueRun(rc);
        }

        return new ApiRunExperiment(rc, false);
    }

    /**
     * Stop the experiment.
     *
     * @param rcId the experiment ID
     * @return the experiment ID stopped
     */
    public String stop(long rcId) {
        // The waiting status is set before the data is loaded and before the manager stops the
        // run. A later run or runFast on this id removes it again.
        setWaitingStatus(rcId);
        IExperimentData rc = getExperimentData(rcId);

        // Retrieving the appropriate execution manager for the experiment type
        IExecutionManager manager = getExecutionManager(rc.getType(), null);

        // We stop experiment execution
        if (manager != null) {
            manager.stop(rc);
        }

        // The id is returned as text whether or not a manager handled the stop.
        return String.valueOf(rcId);
    }

    /**
     * Change the speed of the experiment.
     *
     * @param rcId  the experiment ID
     * @param speed experiment speed
     * @return the run experiment response
     */
    public ApiRunExperiment onSpeedChange(long rcId, Double speed) {
        IExperimentData rc = getExperimentData(rcId);

        // Retrieving the appropriate execution manager for the experiment type
        IExecutionManager manager = getExecutionManager(rc.getType(), null);

        // We set the experiment execution speed
        if (manager != null) {
            // The speed is forwarded unchanged, as a boxed Double that may be null.
            manager.setSpeed(rc, speed);
        }

        return new ApiRunExperiment(rc, false);
    }

    /**
     * Retrieving the status of the experiment execution.
     *
     * @param rcId the experiment ID
     * @return the experiment status, idle if the experiment is not registered
     */
    public ExecutionState getStatus(long rcId) {
        // Falls back to idle in three cases: no manager for the type, a manager that does not
        // report this experiment as registered, or a manager that returns a null state.
        IExperimentData rc = getExperimentData(rcId);
        IExecutionManager manager = getExecutionManager(rc.getType(), null);
        if (manager == null || !manager.isRegistered(rc)) {
            return ExecutionState.idle();
        }
        ExecutionState status = manager.getState(rc);
        if (status != null) {
            return status;
        }
        return ExecutionState.idle();
    }

    @NotNull
    public IExperimentData getExperimentData(long rcId) {
        // Every lookup in this service by id goes through here, so whatever getRC does for an
        // unknown id reaches all of these callers.
        return experimentManager.getRC(rcId);
    }

    /**
     * A plain map lookup. The locale argument plays no part, so null and non-null locales give the
     * same manager.
     */
    private IExecutionManager getExecutionManager(ExperimentType type, Locale locale) {
        return executionManagers.get(type);
    }

    public @Nullable IExperimentHost getHost(IExperimentData rc) {
        // Turns the numeric id into text and delegates to the String overload, which applies the
        // SIMULATION type check.
        return getHost(String.valueOf(rc.getId()));
    }

    public IExperiment<?> getExperiment(long rcId) {
        return getExperiment(getExperimentData(rcId));
    }

    /**
     * Returns null when there is no manager or no executor for this experiment. Otherwise it
     * returns the executor's experiment, which may itself be null.
     */
    public IExperiment<?> getExperiment(IExperimentData experimentData) {
        IExecutionManager manager = getExecutionManager(experimentData.getType(), null);
        if (manager != null) {
            IExecutor executor = manager.getExecutor(experimentData);
            if (executor != null) {
                return executor.getExperiment();
            }
        }
        return null;
    }

    /**
     * Same lookup as getExperiment, but stops at the executor.
     */
    public IExecutor getExecutor(IExperimentData experimentData) {
        IExecutionManager manager = getExecutionManager(experimentData.getType(), null);
        if (manager != null) {
            return manager.getExecutor(experimentData);
        }
        return null;
    }

    public IExecutor getExecutor(long rcId) {
        // Loads through experimentManager.getRC directly, the same call that getExperimentData
        // makes.
        IExperimentData experimentData = experimentManager.getRC(rcId);
        IExecutionManager manager = getExecutionManager(experimentData.getType(), null);
        if (manager != null) {
            return manager.getExecutor(experimentData);
        }
        return null;
    }

    /**
     * Returns true only when the thread interrupt and the manager's interruptExecution both
     * complete. Any exception there, or a missing executor or thread, is logged and gives false.
     */
    public boolean forceInterrupt(long rcId) {
        log.debug("force interrupt for rcId: {}", rcId);
        IExperimentData experimentData = getExperimentData(rcId);
        IExecutionManager manager = getExecutionManager(experimentData.getType(), null);
        if (manager != null) {
            try {
                IExecutor executor = manager.getExecutor(experimentData);
                CancelableThread executionThread = executor.getExecutionThread();
                // The thread is cancelled and interrupted before the manager is told, so
                // interruptExecution is reached only if neither thread call throws.
                executionThread.cancel();
                executionThread.interrupt();
                manager.interruptExecution(experimentData);
                log.debug("Execution thread {} interrupted successfully", executionThread.getName());
                return true;
            } catch (Exception e) {
                log.warn("e=", e);
            }
        }
        return false;
    }

    /**
     * Flattens the executors of all managers into one metadata list. Thread name and running flag
     * are null when an executor has no thread. The state stack becomes a list of generic state
     * name and step name pairs, in the stack's iteration order.
     */
    public List<ApiExecutionMeta> getExecutions() {
        return executionManagers.values().stream()
                .map(AExecutionManager::getExecutors)
                .flatMap(Collection::stream)
                .map(e -> {
                    CancelableThread executionThread = e.getExecutionThread();
                    return ApiExecutionMeta.builder()
                            .rcId(e.getRC().getId())
                            .scenarioId(e.getRC().getScenarioId())
                            .experimentType(e.getRC().getType())
                            .executionThreadName(executionThread == null ? null : executionThread.getName())
                            .running(executionThread == null ? null : executionThread.isAlive())
                            .stateStack(e.getStateStack().stream()
                                    .map(s -> new ApiExecutionState(s.getGenericState().name(), s.getStep().name()))
                                    .collect(Collectors.toList())).build();
                })
                .collect(Collectors.toList());

    }

    @Override
    public List<ApiProcess> getProcesses() {
        // Reports every executor of every manager, with no filter.
        List<AExecutor> processList = executionManagers.values().stream()
                .map(AExecutionManager::getExecutors)
                .flatMap(Collection::stream).collect(Collectors.toList());

        return mapToApiProcessList(processList);
    }

    @Override
    public List<ApiProcess> getProcessesByProjectId(long projectId) {
        // Keeps only executors whose experiment data belongs to the given project id.
        List<AExecutor> processList = executionManagers.values().stream()
                .map(AExecutionManager::getExecutors)
                .flatMap(Collection::stream)
                .filter(s -> s.getRC().getProjectId() == projectId)
                .collect(Collectors.toList());

        return mapToApiProcessList(processList);
    }

    /**
     * Every executor is reported as an EXPERIMENT_RUNNING process in RUNNING state, whatever its
     * actual step; the real step name goes only into step. The creation LocalDateTime is read as
     * UTC, so a value of 10:00 becomes 10:00Z.
     */
    private List<ApiProcess> mapToApiProcessList(List<AExecutor> processList) {
        return processList.stream()
                .map(e -> ApiProcess.builder()
                        .type(ApiProcessType.EXPERIMENT_RUNNING)
                        .state(ApiProcessState.RUNNING)
                        .username(e.getUsername())
                        .id(String.valueOf(e.getRC().getId()))
                        .projectId(e.getRC().getProjectId())
                        .scenarioId(e.getRC().getScenarioId())
                        .experimentType(e.getRC().getType())
                        .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(e.getCreationDateTime(), ZoneOffset.UTC))
                        .step(e.getState().getStep().name())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Returns true unless the step name matches one of the six SAVE_ steps, ignoring case. For
     * example, "save_result_started" gives false. A null step throws NullPointerException at the
     * first equalsIgnoreCase.
     */
    public Boolean isEnableToStop(String step) {
        return !step.equalsIgnoreCase(ExecutionStep.SAVE_FAILED_RUN_FAILED.name())
                && !step.equalsIgnoreCase(ExecutionStep.SAVE_FAILED_RUN_FINISHED.name())
                && !step.equalsIgnoreCase(ExecutionStep.SAVE_FAILED_RUN_STARTED.name())
                && !step.equalsIgnoreCase(ExecutionStep.SAVE_RESULT_FAILED.name())
                && !step.equalsIgnoreCase(ExecutionStep.SAVE_RESULT_FINISHED.name())
                && !step.equalsIgnoreCase(ExecutionStep.SAVE_RESULT_STARTED.name());
    }
    
    public IExperimentHost getHost(String rcId) {
        // Integer.parseInt throws NumberFormatException for text that is not an int.
        IExperimentData rc = getExperimentData(Integer.parseInt(rcId));
        // Only SIMULATION experiments have animation. Any other type raises the conflict before
        // any manager lookup.
        ManagerException.throwConflictIf(rc.getType() != ExperimentType.SIMULATION, "No animation for rc " + rc.getType());

        IExecutionManager manager = getExecutionManager(rc.getType(), null);
        if (manager != null) {
            IExecutor<?, ?> executor = manager.getExecutor(rc);
            if (executor != null) {
                // The cast assumes that the executor held for a SIMULATION experiment is a
                // SimExecutor. Any other executor class would throw ClassCastException here.
                SimExecutor simExecutor = (SimExecutor) executor;
                // A host is returned only once the executor holds an experiment. Otherwise the
                // result is null, as it is when the manager or the executor is absent.
                if (simExecutor.getExperiment() != null) {
                    return simExecutor.getHost();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public ApiRunStatusDetails getRunStatusDetails(long rcId, Locale locale) {
        // The details come from clearRcRunStatusById and are mapped straight to the API form.
        RunStatusDetails runStatusDetails = experimentManager.clearRcRunStatusById(rcId);
        return toApiRinStatusDetails(runStatusDetails, locale);
    }

    /**
     * The message and description are copied unchanged. The locale parameter plays no part in this
     * mapping.
     */
    private ApiRunStatusDetails toApiRinStatusDetails(RunStatusDetails runStatusDetails, Locale locale) {
        ApiRunStatusDetails.ApiRunStatusDetailsBuilder apiRunStatusDetails = ApiRunStatusDetails.builder()
                .message(runStatusDetails.getMessage())
                .description(runStatusDetails.getDescription());
        // equals is called on the result of getRunStatus(), so a null run status throws
        // NullPointerException here.
        if(runStatusDetails.getRunStatus().equals(RunStatus.HAS_ERRORS)){
            if(null != runStatusDetails.getTitle()){
                apiRunStatusDetails.title(runStatusDetails.getTitle());
            }else {
                // For HAS_ERRORS without a stored title, the title falls back to
                // Messages.ExperimentCrashed.
                apiRunStatusDetails.title(Messages.ExperimentCrashed);
            }
        }else {
            // For any other status, the title is the enum constant's name, so a status named
            // FINISHED would give the title "FINISHED".
            apiRunStatusDetails.title(runStatusDetails.getRunStatus().name());
        }
        // targetView is set only when present, so the builder's own default applies otherwise.
        if(null != runStatusDetails.getTargetView()){
            apiRunStatusDetails.targetView(runStatusDetails.getTargetView());
        }
        return apiRunStatusDetails.build();
    }

    /**
     * Rejects experiment types that cannot be run in the PLE edition.
     */
    public void checkRunRestrictions(IExperimentData rc) {
        // Enforced only when the configuration reports PLE. The RuntimeException reaches the run
        // callers before any manager is called, but after runInternal's resets.
        if (businessConfiguration.isPLE() && PLE_RESTRICTED_EXPERIMENT_TYPES.contains(rc.getType())) {
            throw new RuntimeException("This experiment can be run only in the Pro edition.");
        }
    }
}
