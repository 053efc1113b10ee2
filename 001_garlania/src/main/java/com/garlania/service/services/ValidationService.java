/*
 * Runs scenario validations in the background on a fixed thread pool and serves their results as
 * paged, severity-filtered tables and as error and warning counts. startScenarioValidationThread
 * keeps at most one Future per scenario id in asyncValidationResult and submits
 * startScenarioValidationById to the pool. terminateScenarioValidationThreadById cancels that
 * Future and updates the stored state. The map and the state held by ValidationManager are read
 * together to tell whether a validation is running and to list running processes for
 * administration. Indicator queries use either a scenario's indicators, optionally with those of
 * its run configurations, or a single run configuration's indicators when it is a calculation-only
 * cost-to-serve configuration.
 */
package com.garlania.service.services;

import com.garlania.data.DateUtils;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiValidationPanelCount;
import com.garlania.service.api.table.ApiValidationPanelMetadata;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;
import com.garlania.service.business.validation.IValidationState;
import com.garlania.service.business.validation.Severity;
import com.garlania.service.business.validation.ValidationManager;
import com.garlania.service.business.validation.ValidationStatus;
import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.services.notifications.NotificationService;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ValidationService extends AWaitingStatusProcessStorage implements IAdministrationProcesses {

    /**
     * Panel labels are matched case-insensitively by getSeverityByLabel; any other label selects
     * Severity.OK rather than failing.
     */
    public static final String REQUEST_PANEL_LABEL_ERROR = "validation-panel-error";
    public static final String REQUEST_PANEL_LABEL_WARNING = "validation-panel-warning";

    private final NotificationService notificationService;

    private final ValidationManager validationManager;
    private final ExperimentManager experimentManager;
    private final ScenarioManager scenarioManager;
    private final ExecutorService validationExecutorService;
    private final IndicatorProcessHelper helper;
    /**
     * Keyed by scenario id. An entry is removed only when a new start finds its task finished or
     * cancelled, so completed Futures stay here and readers must check task state themselves.
     */
    private final ConcurrentHashMap<Long, Future<Boolean>> asyncValidationResult = new ConcurrentHashMap<>();
    /**
     * Guards the check, remove and submit sequence in startScenarioValidationThread against a
     * concurrent cancel in terminateScenarioValidationThreadById; the read-only methods do not
     * take it.
     */
    private final ReentrantLock locker;

    @Autowired
    public ValidationService(final NotificationService notificationService, final ValidationManager validationManager, final ExperimentManager experimentManager, final ScenarioManager scenarioManager, @Value("${alx.validation.thread-pool-size}") final int numberOfThreads, final IndicatorProcessHelper indicatorProcessHelper) {
        this.notificationService = notificationService;
        this.validationManager = validationManager;
        this.experimentManager = experimentManager;
        this.scenarioManager = scenarioManager;
        this.helper = indicatorProcessHelper;
        this.locker = new ReentrantLock();

        this.validationExecutorService = Executors.newFixedThreadPool(numberOfThreads);
    }

    /**
     * Returns false without submitting anything for an unknown scenario id. Otherwise it returns
     * true, including when an unfinished task already exists and is kept, so true does not mean a
     * new validation was started.
     */
    public boolean startScenarioValidationThread(final Long scenarioId, final String username) {

        if (scenarioManager.existsById(scenarioId)) {
            final Scenario scenario = scenarioManager.getScenario(scenarioId);

            locker.lock();

            try {

                final Future<Boolean> task = asyncValidationResult.get(scenario.getId());

                // A finished or cancelled Future is dropped so that computeIfAbsent below submits
                // a fresh run; an unfinished one stays, which makes a repeated start for the same
                // scenario a no-op.
                if (task != null && (task.isDone() || task.isCancelled())) {
                    asyncValidationResult.remove(scenario.getId());
                }

                // The submit happens inside computeIfAbsent while the lock is held, so two callers
                // cannot both submit a task for the same scenario.
                asyncValidationResult.computeIfAbsent(scenario.getId(), t -> validationExecutorService.submit(() -> startScenarioValidationById(scenario, username)));

            } finally {
                locker.unlock();
            }

            return true;
        }

        return false;
    }

    /**
     * Cancels the scenario's task with interruption and, when the stored state is InProgress,
     * passes true to updateScenarioState and notifies the user recorded in that state. The Future
     * is left in the map. The waiting status is set in the finally block, so it is set even when
     * no task exists or a step throws.
     */
    public void terminateScenarioValidationThreadById(final Long scenarioId) {

        locker.lock();

        try {

            final Future<Boolean> task = asyncValidationResult.get(scenarioId);

            if (task != null) {
                task.cancel(true);
                final IValidationState scenarioState = validationManager.getScenarioState(scenarioId);

                if (scenarioState instanceof IValidationState.InProgress) {
                    // The username is read from the state fetched before this update, so the
                    // notification goes to the user who started the validation.
                    validationManager.updateScenarioState(scenarioId, true);
                    final String username = ((IValidationState.InProgress) scenarioState).getProcessInfo().getUsername();
                    final long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);
                    createAndSendNotificationMessage(scenarioId, projectId, username);
                }
            }

        } finally {
            locker.unlock();
            setWaitingStatus(scenarioId);
        }

    }

    /**
     * Runs on whichever thread calls it, which is a pool thread when it is submitted from
     * startScenarioValidationThread. A notification is sent before and after validateScenario so
     * listeners see both the start and the end. If validateScenario throws, the second
     * notification is skipped and the Future completes exceptionally. Otherwise the constant true
     * becomes the Future's result.
     */
    public boolean startScenarioValidationById(final Scenario scenario, final String username) {
        removeWaitingStatus(scenario.getId());
        createAndSendNotificationMessage(scenario.getId(), scenario.getProjectId(), username);
        validationManager.validateScenario(scenario, false, username);
        createAndSendNotificationMessage(scenario.getId(), scenario.getProjectId(), username);
        return true;
    }

    /**
     * Reports a validation as running only when a Future exists and either it is not done or the
     * stored state is InProgress with its stopping flag set. For example, a task cancelled through
     * terminateScenarioValidationThreadById is done, but it still counts as running while the
     * state says it is stopping.
     */
    public boolean getValidationProcessById(final Long scenarioId) {
        boolean isValidationInProcess = false;

        final Future<Boolean> task = asyncValidationResult.get(scenarioId);
        final IValidationState validationState = validationManager.getScenarioState(scenarioId);
        boolean isStopping = false;

        if (validationState instanceof IValidationState.InProgress) {
            isStopping = ((IValidationState.InProgress) validationState).getProcessInfo().isStopping();
        }

        if (task != null && (!task.isDone() || isStopping)) {
            isValidationInProcess = true;
        }

        return isValidationInProcess;
    }

    /**
     * Returns the live map rather than a copy, so callers see later starts and can change its
     * contents.
     */
    public Map<Long, Future<Boolean>> getAllScenarioValidationProcess() {
        return asyncValidationResult;
    }

    /**
     * InProgress is checked first, so it wins over every result state. A state of no listed kind,
     * or null, gives NO_RESULT.
     */
    public ValidationStatus getScenarioValidationStatus(final Long scenarioId) {
        final IValidationState state = validationManager.getScenarioState(scenarioId);

        if (state instanceof IValidationState.InProgress) {
            return ValidationStatus.IN_PROGRESS;
        }

        if (state instanceof IValidationState.HasErrors) {
            return ValidationStatus.HAS_ERRORS;
        } else if (state instanceof IValidationState.HasWarnings) {
            return ValidationStatus.HAS_WARNINGS;
        } else if (state instanceof IValidationState.Outdated) {
            return ValidationStatus.OUTDATED;
        } else if (state instanceof IValidationState.Ok) {
            return ValidationStatus.OK;
        }

        return ValidationStatus.NO_RESULT;
    }

    /**
     * Describes two read-only columns for the panel: a message shown with the text editor and a
     * source shown with the link editor.
     */
    public ApiValidationPanelMetadata scenarioValidationMetaInformation(final Long scenarioId, final String tableId) {
        final ApiValidationPanelMetadata apiValidationPanelMetadata = new ApiValidationPanelMetadata(tableId, tableId);
        apiValidationPanelMetadata.properties.add(new ApiValidationPanelMetadata.Property("message", "i18n-message", EditorEnum.TEXT_EDITOR.name(), false));
        apiValidationPanelMetadata.properties.add(new ApiValidationPanelMetadata.Property("source", "i18n-source", EditorEnum.LINK_EDITOR.name(), false));
        return apiValidationPanelMetadata;
    }

    /**
     * When rcId is non-null and names a calculation-only CostToServeData, only that run
     * configuration's indicators are shown. In every other case, including getRC returning null,
     * which makes the pattern match fail, the scenario view with the withRC flag is used.
     */
    public ApiTableData getValidationIndicatorsInformation(final Long scenarioId, final Long rcId, final int skip, final int take, final String panelLabel, final boolean withRC, final Locale locale) {
        if (rcId != null && experimentManager.getRC(rcId) instanceof final CostToServeData ctsData && ctsData.isCalculationOnly()) {
            return getValidationIndicatorsInformation(rcId, skip, take, panelLabel, locale);
        }
        return getValidationIndicatorsInformation(scenarioId, skip, take, panelLabel, withRC, locale);
    }

    public ApiTableData getValidationIndicatorsInformation(final Long scenarioId, final int skip, final int take, final String panelLabel, final boolean withRC, final Locale locale) {
        final Severity severityFilter = getSeverityByLabel(panelLabel);
        // The manager's list is copied so that addAll below never changes it.
        final List<IIndicator<?>> indicators = new ArrayList<>(validationManager.getScenarioIndicators(scenarioId));
        if (withRC) {
            indicators.addAll(getRCIndicators(scenarioId));
        }

        return buildApiTableData(indicators, skip, take, locale, severityFilter);
    }

    public ApiTableData getValidationIndicatorsInformation(final long rcId, final int skip, final int take, final String panelLabel, final Locale locale) {
        final Severity severityFilter = getSeverityByLabel(panelLabel);
        final List<IIndicator<?>> indicators = validationManager.getRcIndicators(rcId);

        return buildApiTableData(indicators, skip, take, locale, severityFilter);
    }

    /**
     * Collects the indicators of every run configuration that getRunConfigurations returns for the
     * scenario when passed true, flattened in the order of those configurations.
     */
    private List<IIndicator<?>> getRCIndicators(final long scenarioId) {
        final Scenario scenario = scenarioManager.getScenario(scenarioId);
        final List<IExperimentData> experimentData = experimentManager.getRunConfigurations(scenario, true);

        return experimentData.stream()
                .flatMap(e -> validationManager.getRcIndicators(e).stream())
                .collect(Collectors.toList());
    }

    private void createAndSendNotificationMessage(final Long scenarioId, final Long projectId, final String username) {
        notificationService.sendValidationNotificationMessage(scenarioId, projectId, username);
    }

    /**
     * A null label throws on equalsIgnoreCase. For example, "Validation-Panel-Warning" gives
     * WARNING, and "summary" gives OK, so the table then lists OK indicators.
     */
    private Severity getSeverityByLabel(final String panelLabel) {
        Severity severity = Severity.OK;
        if (panelLabel.equalsIgnoreCase(REQUEST_PANEL_LABEL_ERROR)) {
            severity = Severity.ERROR;
        } else if (panelLabel.equalsIgnoreCase(REQUEST_PANEL_LABEL_WARNING)) {
            severity = Severity.WARNING;
        }
        return severity;
    }

    private ApiTableData processIndicatorsCollection(final List<IIndicator<?>> indicators, final Locale locale) {
        final ApiTableData apiTableData = new ApiTableData();

        final List<ApiClassData> entityList = indicators.stream()
                .map(indicator -> helper.processIndicator(indicator, locale))
                .collect(Collectors.toList());

        apiTableData.entityList = entityList;

        return apiTableData;
    }

    /**
     * The manager decides whether a reset happened; a notification is sent only when
     * resetScenarioResult returns true. The project id is looked up first, so an unknown scenario
     * fails before any reset.
     */
    public void resetScenarioResultIfValidationIsNotRunning(final Long scenarioId, final String username) {
        final long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);
        final boolean toNotify = validationManager.resetScenarioResult(scenarioId);
        if (toNotify) {
            createAndSendNotificationMessage(scenarioId, projectId, username);
        }
    }

    /**
     * When resetRcResult returns true, the experiment notification is sent with the run
     * configuration loaded before the reset.
     */
    public void resetRcResultIfValidationIsNotRunning(final Long rcId, final String username) {
        final IExperimentData rc = experimentManager.getRC(rcId);
        final boolean toNotify = validationManager.resetRcResult(rcId);
        if (toNotify) {
            notificationService.sendExperimentNotificationMessage(rc, username);
        }
    }

    /**
     * Counts only ERROR and WARNING indicators; indicators of any other severity are ignored. Each
     * count fetches the indicators again, and the run-configuration counts load the scenario and
     * its configurations once per severity.
     */
    public ApiValidationPanelCount getValidationIndicatorsCount(final Long scenarioId, final boolean withRC) {
        long errors = validationManager.getScenarioIndicators(scenarioId).stream().filter(p -> p.getSeverity() == Severity.ERROR).count();
        long warnings = validationManager.getScenarioIndicators(scenarioId).stream().filter(p -> p.getSeverity() == Severity.WARNING).count();

        if (withRC) {
            errors += getRCIndicators(scenarioId).stream().filter(p -> p.getSeverity() == Severity.ERROR).count();
            warnings += getRCIndicators(scenarioId).stream().filter(p -> p.getSeverity() == Severity.WARNING).count();
        }
        return new ApiValidationPanelCount(errors, warnings);
    }

    /**
     * Uses the same calculation-only cost-to-serve check as the table query; the scenario fallback
     * always includes run-configuration indicators.
     */
    public ApiValidationPanelCount getValidationIndicatorsCount(final Long scenarioId, final Long rcId) {
        if (null != rcId && experimentManager.getRC(rcId) instanceof final CostToServeData ctsData && ctsData.isCalculationOnly()) {
            return getRcValidationIndicatorsCount(rcId);
        }
        return getValidationIndicatorsCount(scenarioId, true);
    }

    /**
     * Counts both severities in one pass over the run configuration's indicators.
     */
    public ApiValidationPanelCount getRcValidationIndicatorsCount(final Long rcId) {
        long errorsCount = 0L;
        long warningsCount = 0L;
        for (final IIndicator<?> indicator : validationManager.getRcIndicators(rcId)) {
            if (indicator.getSeverity() == Severity.ERROR) {
                errorsCount++;
            }
            if (indicator.getSeverity() == Severity.WARNING) {
                warningsCount++;
            }
        }
        return new ApiValidationPanelCount(errorsCount, warningsCount);
    }

    /**
     * Retrieves current running processes.
     *
     * @return running processes.
     */
    @Override
    public List<ApiProcess> getProcesses() {
        // A scenario is listed only when getValidationProcessById reports it running and its
        // stored state is InProgress, which excludes finished tasks that remain in the map.
        final List<Long> processList = getAllScenarioValidationProcess().keySet().stream()
                .filter(this::getValidationProcessById)
                .filter(e -> validationManager.getScenarioState(e) instanceof IValidationState.InProgress)
                .collect(Collectors.toList());
        return mapToApiProcessList(processList);
    }

    @Override
    public List<ApiProcess> getProcessesByProjectId(final long projectId) {
        // Same filters as getProcesses, plus a project id lookup for each candidate scenario.
        final List<Long> processList = getAllScenarioValidationProcess().keySet().stream()
                .filter(this::getValidationProcessById)
                .filter(e -> validationManager.getScenarioState(e) instanceof IValidationState.InProgress)
                .filter(s -> scenarioManager.getProjectIdByScenarioId(s) == projectId)
                .collect(Collectors.toList());
        return mapToApiProcessList(processList);
    }

    /**
     * Maps each scenario id to an ApiProcess. A stopping validation is reported as WAITING and any
     * other as RUNNING. Every field other than the type is read from the InProgress state, and its
     * creation date is interpreted as UTC.
     */
    private List<ApiProcess> mapToApiProcessList(final List<Long> processList) {
        return processList.stream()
                .map(e -> {
                    final IValidationState scenarioState = validationManager.getScenarioState(e);

                    boolean isStopping = false;

                    if (scenarioState instanceof IValidationState.InProgress) {
                        isStopping = ((IValidationState.InProgress) scenarioState).getProcessInfo().isStopping();
                    }

                    return ApiProcess.builder()
                            .type(ApiProcessType.SCENARIO_VALIDATION)
                            .state(isStopping ? ApiProcessState.WAITING : ApiProcessState.RUNNING)
                            .username(((IValidationState.InProgress) scenarioState).getProcessInfo().getUsername())
                            .id(String.valueOf(e))
                            .scenarioId((((IValidationState.InProgress) scenarioState).getProcessInfo().getScenarioId()))
                            .projectId((((IValidationState.InProgress) scenarioState).getProcessInfo().getProjectId()))
                            .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(((IValidationState.InProgress) scenarioState).getProcessInfo().getCreationDate(), ZoneOffset.UTC))
                            .step("VALIDATION")
                            .terminatable(isEnableToStop("VALIDATION"))
                            .build();
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns true whatever the step, so every listed validation process is marked terminatable.
     */
    @Override
    public Boolean isEnableToStop(final String step) {
        return true;
    }

    private ApiTableData buildApiTableData(final List<IIndicator<?>> indicators, final int skip, final int take, final Locale locale, final Severity severityFilter) {
        final List<IIndicator<?>> filteredIndicators = indicators.stream()
                .filter(p -> p.getSeverity() == severityFilter)
                .toList();

        ApiTableData apiTableData = new ApiTableData();

        // With no matches the result is an empty table with a total of 0. A skip larger than the
        // match count gives an empty table with the filtered total.
        if (!filteredIndicators.isEmpty() && skip <= filteredIndicators.size()) {
            // The page is the window from skip to skip plus take, cut at the end of the list. For
            // example, with 10 matches, skip 4 and take 5 give subList(4, 9). Skip 8 and take 5
            // give subList(8, 10), which has two rows. Skip 10 gives an empty page.
            if (filteredIndicators.size() >= take + skip) {
                apiTableData = processIndicatorsCollection(filteredIndicators.subList(skip, take + skip), locale);
            } else {
                apiTableData = processIndicatorsCollection(filteredIndicators.subList(skip, filteredIndicators.size()), locale);
            }

        }

        // The total is the filtered count, not the page size, so clients can compute how many
        // pages there are.
        apiTableData.totalEntityCount = filteredIndicators.size();

        return apiTableData;
    }
}
