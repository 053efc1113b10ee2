/*
 * Serves the experiment screens by turning the run configurations (rcs) and runs held by the
 * experiment, run and scenario managers into API objects: option lists for editors, table data and
 * metadata, dashboards and status rows. Settings edits are not written directly; they are wrapped
 * in undoable ExperimentSettingsChangeCommand objects, optionally inside a CompoundCommand, and
 * handed to the common manager together with change models that tell clients what to refresh. Run
 * removal goes through a fixed thread pool, and two concurrent maps keyed by rc id record the
 * pending future and who started the removal. The row listing, the process listing and the
 * terminate call all read those maps. Feasibility, validation and progress data are mapped into
 * tables, and several calls push notifications through the notification service.
 */
package com.garlania.service.services;

import com.garlania.data.DateUtils;
import com.garlania.data.DynamicName;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.IGroup;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.experiment.ExperimentTimeType;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.IProgressable;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.RunDeleteResult;
import com.garlania.data.experiment.RunDeleteStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.custom.ICustomExperiment;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.ClusteringMode;
import com.garlania.data.experiment.lmo.LastMileFirstSolutionStrategy;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.no.DemandVariationType;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.ProblemDefinitionType;
import com.garlania.data.experiment.no.SearchType;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.experiment.processing.IExperimentPreProcessor;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.options.CtsResultForCalcPreferences;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiIdNameDataObject;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.experiment.ApiAGFARunConfiguration;
import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiBasicRunConfiguration;
import com.garlania.service.api.experiment.ApiComparisonRC;
import com.garlania.service.api.experiment.ApiFeasibilityCheckStatus;
import com.garlania.service.api.experiment.ApiLastMileOptimizationRunConfiguration;
import com.garlania.service.api.experiment.ApiRARC;
import com.garlania.service.api.experiment.ApiRCDashboard;
import com.garlania.service.api.experiment.ApiRCPropertyMapping;
import com.garlania.service.api.experiment.ApiValidationStatus;
import com.garlania.service.api.map.ApiRoutesProgressEntry;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.api.run.ApiBasicRun;
import com.garlania.service.api.run.ApiGenericState;
import com.garlania.service.api.table.ApiFeasibilityPanelCount;
import com.garlania.service.api.table.ApiFeasibleCheckPanelMetadata;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.api.table.ApiValidationPanelMetadata;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExecuteMeasuringTime;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunConfigurationDTO;
import com.garlania.service.business.RunConfigurationParameterDTO;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StatisticsManager;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ExperimentSettingsChangeCommand;
import com.garlania.service.business.command.custom_params.TableCustomParams;
import com.garlania.service.business.data.DataSuppliers;
import com.garlania.service.business.data.GroupNameComparator;
import com.garlania.service.business.data.ScenarioContext;
import com.garlania.service.business.experiment.milk_runs.LastMileOptimizationExperiment;
import com.garlania.service.business.milk_runs.LastMileOptimizationConstants;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;
import com.garlania.service.business.util.TransactionUtil;
import com.garlania.service.business.validation.IFeasibleCheckStatus;
import com.garlania.service.business.validation.IValidationState;
import com.garlania.service.business.validation.Severity;
import com.garlania.service.business.validation.ValidationManager;
import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.execution.IExecutor;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.IContext;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.repository.scenario.ScenarioBasic;
import com.garlania.service.services.administration.AdministrationProcessInfo;
import com.garlania.service.services.administration.IAdministrationProcessInfo;
import com.garlania.service.services.comparison.ComparisonService;
import com.garlania.service.services.kpi.KPIService;
import com.garlania.service.services.notifications.NotificationService;
import com.anylogic.engine.gui.IExperimentHost;

import jakarta.persistence.EntityNotFoundException;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring service that also acts as the experiment manager's callback and inherits the
 * waiting-status bookkeeping used by removeRun and terminateRemovingResult; it keeps removal state
 * in memory, so that state lasts only as long as this bean instance.
 */
@Slf4j
@Service
public class ExperimentService extends AWaitingStatusProcessStorage implements IAdministrationProcesses, ExperimentManager.ExperimentServiceCallback {


    /**
     * Destinations id name.
     */
    private static final String ID_NAME_DESTINATIONS = "destinations";
    private final ExperimentManager experimentManager;
    private final StatisticsManager statisticsManager;
    private final DataSuppliers dataSuppliers;
    private final CustomTypeManager customTypeManager;
    private final RunManager runManager;
    private final ApiModelMapper mapper;
    private final CommonManager commonManager;
    private final ScenarioManager scenarioManager;
    private final ExecutionService executionService;
    private final ValidationManager validationManager;
    private final IndicatorProcessHelper indicatorsProcessHelper;
    private final NotificationService notificationService;
    private final ComparisonService comparisonService;
    /**
     * Fixed pool sized by the alx.validation.thread-pool-size property; every removal submitted by
     * removeRunInAsyncThread runs here, in its own TransactionTemplate transaction rather than in
     * the caller's.
     */
    private final ExecutorService removingExecutorService;
    /**
     * Maps an rc id to its removal future. An entry stays after its task finishes until the next
     * removal request replaces it, a successful removeRun drops it, or terminateRemovingResult
     * drops it; isRunRemoving treats a finished or cancelled future as not removing.
     */
    private final ConcurrentHashMap<Long, Future<RunDeleteResult>> asyncRemovingStatus = new ConcurrentHashMap<>();
    /**
     * Holds who started a removal and when, only while removeRun is running: it is added at its
     * start and always deleted in its finally block, so the process list may show a removal
     * without these details.
     */
    private final ConcurrentHashMap<Long, IAdministrationProcessInfo> asyncRemovingInfo = new ConcurrentHashMap<>();
    private final TransactionTemplate transactionTemplate;
    /**
     * Guards the read-drop-submit sequence in removeRunInAsyncThread so that two concurrent
     * requests for the same rc cannot both discard a finished future and each submit a new task.
     */
    private final ReentrantLock locker;
    private final IAlxMessageSource messageSource;
    private final Environment env;
    private final KPIService kpiService;

    /**
     * Instantiates a new experiment service.
     *
     * @param experimentManager         the experiment manager
     * @param statisticsManager         the statistics manager
     * @param dataSuppliers             the data suppliers
     * @param customTypeManager         the custom type manager
     * @param runManager                the run manager
     * @param mapper                    the modal mapper
     * @param commonManager             the common manager
     * @param scenarioManager           the scenario manager
     * @param executionService          the execution service
     * @param validationManager         the validation manager
     * @param indicatorsProcessHelper   the indicators process helper
     * @param notificationService       the notification service
     * @param comparisonService         the comparison service
     * @param messageSource             the message source
     * @param numberOfThreads           the number of threads
     * @param transactionTemplate       the transaction template
     * @param env                       the env
     * @param kpiService                the kpi service
     */
    @Autowired
    public ExperimentService(final ExperimentManager experimentManager, final StatisticsManager statisticsManager, final DataSuppliers dataSuppliers, final CustomTypeManager customTypeManager, final RunManager runManager, final ApiModelMapper mapper, final CommonManager commonManager, final ScenarioManager scenarioManager, final ExecutionService executionService, final ValidationManager validationManager, final IndicatorProcessHelper indicatorsProcessHelper, final NotificationService notificationService, final ComparisonService comparisonService,
                             final IAlxMessageSource messageSource, @Value("${alx.validation.thread-pool-size}") final int numberOfThreads, final TransactionTemplate transactionTemplate,
                             final Environment env, final KPIService kpiService) {
        this.experimentManager = experimentManager;
        this.statisticsManager = statisticsManager;
        this.dataSuppliers = dataSuppliers;
        this.customTypeManager = customTypeManager;
        this.runManager = runManager;
        this.mapper = mapper;
        this.commonManager = commonManager;
        this.scenarioManager = scenarioManager;
        this.executionService = executionService;
        this.validationManager = validationManager;
        this.indicatorsProcessHelper = indicatorsProcessHelper;
        this.notificationService = notificationService;
        this.comparisonService = comparisonService;
        this.messageSource = messageSource;
        this.transactionTemplate = transactionTemplate;
        this.env = env;
        this.kpiService = kpiService;
        this.locker = new ReentrantLock();
        // Executors.newFixedThreadPool rejects a thread count of zero or less with
        // IllegalArgumentException, so the configured pool size must be at least 1 or the bean
        // fails to start.
        this.removingExecutorService = Executors.newFixedThreadPool(numberOfThreads);
        // Registration comes after every field has been assigned, so any callback the manager
        // makes into this service finds its collaborators set.
        experimentManager.registerCallBack(this);

    }

    /**
     * set single update facility in destination table
     *
     * @param commandUUID         the command uuid
     * @param rcId                the rc id
     * @param request             the request
     * @param requestedUsername   the requested username
     */
    @Transactional
    public void setSingleUpdateDestinationUndoable(final String commandUUID, final long rcId, final ApiIndexSelectionValueRequest request, final String requestedUsername) {
        // Toggles the included flag of the GFA destinations table for the row ranges the client
        // selected, as one undoable command.
        IExperimentData rc = experimentManager.getRC(rcId);
        // Only GFA and GFA_WITH_ROADS configurations have a destinations table; any other type
        // throws a conflict before the cast to AGFAData below can fail.
        ManagerException.throwConflictIf(rc.getType() != ExperimentType.GFA && rc.getType() != ExperimentType.GFA_WITH_ROADS,
                Messages.ExperimentController_No_table_destinations_for_RC + rc.getType());
        AGFAData gfaRc = (AGFAData) rc;
        Scenario scenario = rc.getScenario();
        // Rows are rebuilt in the same order getGFATableData uses: the scenario's non-excluded
        // facility groups plus the all-customers and all-sites groups, sorted by their natural
        // order; the client's row indexes are positions in this list.
        List<IFacilityGroup> ddList = new ArrayList<>(scenario.getPersistables(true, FacilityGroup.class).filterExcluded());
        ddList.add(scenario.getAllCustomersGroup());
        ddList.add(scenario.getAllSitesGroup());
        Collections.sort(ddList);

        // Edits go to a copy, so the destinations list read for the old DTO is the state the undo
        // will restore.
        List<IFacilityGroup> updatedDestinationsList = new ArrayList<>(gfaRc.getDestinations());

        RunConfigurationDTO oldConfigurationDto = new RunConfigurationDTO();
        oldConfigurationDto.setId(rcId);
        oldConfigurationDto.getParameters().add(new RunConfigurationParameterDTO("destinations", gfaRc.getDestinations()));
        List<ApiIndexColumnSelection> selectionRanges = request.indexSelectionList;
        for (ApiIndexColumnSelection r: selectionRanges) {
            // Only selections in the included column change membership; ranges in any other column
            // are ignored.
            if(!r.columnId.equals("included")) {
                continue;
            }
            // Both bounds are inclusive: a range from 2 to 4 with value true adds the groups at
            // positions 2, 3 and 4; an index past the end of the row list makes get throw
            // IndexOutOfBoundsException.
            for (int i = r.rowFrom; i <= r.rowTo; i++) {
                // The value is parsed from its string form, so only the text true, in any letter
                // case, includes rows; every other text excludes them.
                if (Boolean.parseBoolean(request.value.toString())) {
                    // The contains check keeps a group from being added twice when it is already a
                    // destination or when ranges overlap; removing a group that is absent changes
                    // nothing.
                    if(!updatedDestinationsList.contains(ddList.get(i))) {
                        updatedDestinationsList.add(ddList.get(i));
                    }
                } else {
                    updatedDestinationsList.remove(ddList.get(i));
                }
            }
        }

        // The command keeps both DTOs: executing applies the new destinations parameter, undoing
        // applies the old one.
        RunConfigurationDTO configurationDto = new RunConfigurationDTO();
        configurationDto.setId(rcId);
        configurationDto.getParameters().add(new RunConfigurationParameterDTO("destinations", updatedDestinationsList));
        ExperimentSettingsChangeCommand command = new ExperimentSettingsChangeCommand(
                commandUUID,
                experimentManager,
                rcId,
                configurationDto,
                oldConfigurationDto
        );

        // The change model names the destinations table and the table-data type, so clients
        // showing this rc's destinations table know to reload it after the command runs.
        ChangeModel changeModel = ChangeModel.builder()
                .rcId(rcId)
                .scenarioId(rc.getScenarioId())
                .tableId(ID_NAME_DESTINATIONS)
                .type("table-data")
                .build();
        command.addChangeModel(changeModel);

        commonManager.execute(command, requestedUsername);
    }

    /**
     * set group update facility in destination table
     *
     * @param commandUUID         the command uuid
     * @param rcId                the rc id
     * @param request             the request
     * @param requestedUsername   the requested username
     * @return editor value
     */
    @Transactional
    public ApiEditorValue setGroupUpdateDestinationUndoable(final String commandUUID, final long rcId, final ApiIndexSelectionRequest request, final String requestedUsername) {
        // Checks whether the selected rows share one included state and reports it, so the client
        // can show a single switch for a group edit.
        IExperimentData rc = experimentManager.getRC(rcId);
        ManagerException.throwConflictIf(rc.getType() != ExperimentType.GFA && rc.getType() != ExperimentType.GFA_WITH_ROADS,
                Messages.ExperimentController_No_table_destinations_for_RC + rc.getType());
        AGFAData gfaRc = (AGFAData) rc;
        Scenario scenario = rc.getScenario();
        List<IFacilityGroup> ddList = new ArrayList<>(scenario.getPersistables(true, FacilityGroup.class).filterExcluded());
        ddList.add(scenario.getAllCustomersGroup());
        ddList.add(scenario.getAllSitesGroup());
        Collections.sort(ddList);

        RunConfigurationDTO oldConfigurationDto = new RunConfigurationDTO();
        oldConfigurationDto.setId(rcId);
        oldConfigurationDto.getParameters().add(new RunConfigurationParameterDTO("destinations", gfaRc.getDestinations()));
        // A switch editor is offered only when every selection lies in the included column; with
        // any other column the editor stays null, no command is run and the returned value stays
        // null.
        ApiEditorValue apiEditorValue = new ApiEditorValue();
        apiEditorValue.editor = request.indexSelectionList.stream().anyMatch(is -> !is.columnId.equals("included")) ? null : EditorEnum.SWITCH_EDITOR;
        if (apiEditorValue.editor != null) {
            apiEditorValue.value = null;
            // check whether all selected values are equal
            List<IFacilityGroup> updatedDestinationsList = new ArrayList<>(gfaRc.getDestinations());
            List<ApiIndexColumnSelection> selectionRanges = request.indexSelectionList;
            for (ApiIndexColumnSelection r: selectionRanges) {
                // The first selected row sets the value and each later row must match it. Rows 0
                // to 2 with states true, true, false yield true, true, then a mismatch, so the
                // value is reset to null and the method returns before building a command.
                for (int i = r.rowFrom; i <= r.rowTo; i++) {
                    boolean newValueTest = updatedDestinationsList.contains(ddList.get(i));
                    if(apiEditorValue.value==null) {
                        apiEditorValue.value = newValueTest;
                    } else if(!apiEditorValue.value.equals(newValueTest)) {
                        apiEditorValue.value = null;
                        return apiEditorValue;
                    }
                }
            }

            // Reached only when all selected rows share one state; the settings command is built
            // from the copied destinations list and the old DTO and executed like the
            // single-update path.
            RunConfigurationDTO configurationDto = new RunConfigurationDTO();
            configurationDto.setId(rcId);
            configurationDto.getParameters().add(new RunConfigurationParameterDTO("destinations", updatedDestinationsList));
            ExperimentSettingsChangeCommand command = new ExperimentSettingsChangeCommand(
                    commandUUID,
                    experimentManager,
                    rcId,
                    configurationDto,
                    oldConfigurationDto
            );

            ChangeModel changeModel = ChangeModel.builder()
                    .rcId(rcId)
                    .scenarioId(rc.getScenarioId())
                    .tableId(ID_NAME_DESTINATIONS)
                    .type("table-data")
                    .build();
            command.addChangeModel(changeModel);

            commonManager.execute(command, requestedUsername);
        }
        // The value is the common Boolean of the selected rows, or null when the editor is null.
        return apiEditorValue;
    }

    /**
     * runs for scenario
     *
     * @param scenarioId the scenario id
     * @return the list
     */
    @Transactional(readOnly = true)
    public List<ApiBasicRun> runsForScenario(long scenarioId) {
        // Lists the scenario's runs as API objects, adding whether each has options and whether
        // its removal is in progress.
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        List<ApiBasicRun> runs = new ArrayList<>();
        for (IExperimentRun<?> run: runManager.getResults(scenario)) {
            ApiBasicRun apiBasicRun = mapper.map(run, ApiBasicRun.class);
            // A run without experiment data is reported as having no options rather than failing.
            apiBasicRun.hasOptions = run.getExperimentData() != null && run.getExperimentData().hasOptions();
            apiBasicRun.removing = isRunRemoving(apiBasicRun.rcId);
            runs.add(apiBasicRun);
        }
        // Results are ordered by run id ascending, whatever order the run manager returns them in.
        runs.sort(Comparator.comparingLong(o -> o.id));
        return runs;
    }

    /**
     * Run is removing.
     *
     * @param rcId the rc id
     * @return true, if is run removing
     */
    private boolean isRunRemoving(long rcId) {
        // True only while a future is recorded for the rc and it is neither done nor cancelled; a
        // finished entry left in the map, such as one that ended in ERROR, reports false.
        Future<RunDeleteResult> process = asyncRemovingStatus.get(rcId);
        if(process != null) {
            return !process.isDone() && !process.isCancelled();
        }
        return false;
    }

    /**
     * remove specified run synchronously
     *
     * @param rcId                the rc id
     * @param scenario            the scenario
     * @param requestedUsername   the requested username
     * @return run delete result
     */
    public RunDeleteResult removeRun(final long rcId, Scenario scenario, final String requestedUsername) {
        // Removes the run for an rc and reports the outcome instead of throwing; called from the
        // removal pool inside a TransactionTemplate transaction.
        RunDeleteResult runDeleteResult = new RunDeleteResult(RunDeleteStatus.DELETING, requestedUsername);

        try {
            // Details are registered before the removal starts so getProcesses can show the
            // requesting user and start time while it runs.
            addAsyncRemovingInfo(rcId, new AdministrationProcessInfo(requestedUsername, LocalDateTime.now()));
            runManager.removeRunById(rcId);
            runDeleteResult.setStatus(RunDeleteStatus.OK);
        } catch (Exception e) {
            log.error(e.getMessage());
            runDeleteResult.setStatusAndDetails(RunDeleteStatus.ERROR, e.getMessage());
        } finally {
            // The details entry is deleted whether removal succeeded or failed.
            deleteAsyncRemovingInfo(rcId);
        }

        // Only a successful removal drops the future; after an error the finished future stays
        // recorded until a later request replaces it.
        if (runDeleteResult.getStatus().equals(RunDeleteStatus.OK)) {
            asyncRemovingStatus.remove(rcId);
        }

        // Clears any waiting mark that terminateRemovingResult set for this id in the inherited
        // storage.
        removeWaitingStatus(rcId);
        // The stack clear and notifications are deferred until the current transaction completes,
        // so clients notified about the scenario's results and the KPI dashboards of every rc
        // compared with this one see the state after removal.
        TransactionUtil.performAfterTransaction(() -> {
            runManager.clearStack(requestedUsername);
            notificationService.sendExperimentResultNotificationMessage(scenario.getScenarioId(),
                    scenario.getProjectId(), requestedUsername);
            kpiService.findKpiSettingRcIdsComparedWithRcId(rcId)
                    .forEach(comparedRcId -> notificationService.sendDashboardKPIMetricsNotificationMessage(
                            scenario.getId(), comparedRcId, requestedUsername));
        });
        return runDeleteResult;
    }

    /**
     * remove specified run asynchronously
     *
     * @param rcId                the rc id
     * @param requestedUsername   the requested username
     * @return api basic run
     */
    @Transactional
    public ApiBasicRun removeRunInAsyncThread(long rcId, String requestedUsername) {
        // Starts removal of an rc's run on the removal pool and returns the run as it is now, with
        // its removing flag; null when no run exists for the rc.
        IExperimentRun<?> run = requireRunByRcId(rcId);
        if (run == null) {
            log.warn("Run for rc {} is not found", rcId);
            return null;
        }

        ApiBasicRun apiBasicRun = mapper.map(run, ApiBasicRun.class);
        apiBasicRun.hasOptions = run.getExperimentData().hasOptions();
        locker.lock();
        try {
            Future<RunDeleteResult> removingTask = asyncRemovingStatus.get(rcId);
            // A finished earlier task is discarded so the next statement submits a new one; a task
            // still queued or running is kept, so a repeated request while removal is in progress
            // submits nothing.
            if (removingTask != null && removingTask.isDone()) {
                asyncRemovingStatus.remove(rcId);
            }
            // The submitted task runs removeRun on a pool thread inside its own
            // TransactionTemplate transaction, timed under the label removeRun. The
            // AtomicReference carries the result out of the timing lambda, which cannot assign a
            // local variable.
            asyncRemovingStatus.computeIfAbsent(rcId, t -> removingExecutorService.submit(() ->
                    transactionTemplate.execute(status -> {
                        AtomicReference<RunDeleteResult> result = new AtomicReference<>(null);
                        ExecuteMeasuringTime.execute(() -> result.set(removeRun(rcId, run.getScenario(), requestedUsername)),
                                "removeRun", log);
                        return result.get();
                    })
            ));
        } finally {
            locker.unlock();
        }
        // Read after submission: it is true while the new or existing task is pending, and false
        // if the task has already finished by this point.
        apiBasicRun.removing = isRunRemoving(rcId);
        return apiBasicRun;
    }

    /**
     * Require run by rc id.
     *
     * @param rcId the rc id
     * @return the i experiment run
     */
    @Nullable
    private IExperimentRun<?> requireRunByRcId(long rcId) {
        // Turns the run manager's not-found exception into a logged null, letting
        // removeRunInAsyncThread return null instead of failing.
        try {
            return runManager.getRunByRcId(rcId);
        } catch (ManagerException.ElementNotFoundException e) {
            log.error("Element not found: {}", e.getMessage());
            return null;
        }
    }

    /**
     * updates run
     *
     * @param rcId             the rc id
     * @param name             the name
     * @return api basic run
     */
    @Transactional
    public ApiBasicRun updateRun(Long rcId, String name) {
        // Renames the run of an rc and persists it; a null run from the manager becomes an
        // EntityNotFoundException.
        IExperimentRun<?> run = runManager.getRunByRcId(rcId);
        if (run == null) {
            throw new EntityNotFoundException("Run for rc: " + rcId + " is not found");
        }
        run.setName(name);
        runManager.update(run);
        return mapper.map(run, ApiBasicRun.class);
    }

	/**
     * gets run configuration
     *
     * @param scenarioId     the scenario id
     * @param experimentType the experiment type
     * @return the api a run configuration
     */
    @Transactional(readOnly = true)
    public ApiARunConfiguration getRunConfiguration(@NotNull Long scenarioId, @NotNull ExperimentType experimentType) {
        // Loads the scenario's configuration of the given type, resolves its custom types so the
        // mapper sees resolved values, and maps it to the API class that RunConfigurationUtils
        // picks for its concrete type; the cast to Type selects the mapper overload that takes a
        // runtime type.
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        IExperimentData experimentData = experimentManager.getRunConfiguration(scenario, experimentType);
        resolveCustomTypes(experimentData);
        return mapper.map(experimentData, (Type) RunConfigurationUtils.getApiRcClass(experimentData));
    }

    /**
     * Rc api a run configuration.
     *
     * @param rcId the rc id
     * @return the api a run configuration
     */
    @Transactional(readOnly = true)
    public ApiARunConfiguration rc(long rcId) {
        return getRc(rcId);
    }

    /**
     * Return combo options for parameter name specified
     *
     * @param rcId       the rc id
     * @param parameter  the parameter
     * @param searchText the search text
     * @param skip       the skip
     * @param take       the take
     * @param locale     the locale
     * @return the api option list
     */
    @Transactional(readOnly = true)
    public ApiOptionList options(long rcId, String parameter, String searchText,
                                 int skip, int take, Locale locale) {
        // Builds one option list for an rc editor parameter. The context carries the scenario,
        // search text, paging and locale into the suppliers and helpers below.
        IExperimentData rc = experimentManager.getRC(rcId);
        ScenarioContext context = new ScenarioContext(rc.getScenario(), searchText, skip, take, locale);

        final LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        Pair<List<?>, Long> pair;
        // Set only for sites and products, whose options are re-ordered with GroupNameComparator
        // after mapping.
        boolean shouldSortUsingGroupComparator = false;
        switch (parameter) {
            case "routesPrecisionUnit":
            case "financesUnit":
            case "productUnit":
            case "timeUnit":
            case "maxSlackTimeLimitUnit":
            case "maxTravelTimeLimitUnit":
            case "maxCalculationTimeLimitUnit":
            case "distanceUnit":
                // Each unit parameter is passed by its own name; getUnitComboValues handles every
                // name listed here.
                pair = getUnitComboValues(parameter, context);
                break;
            case "startPeriod":
            case "endPeriod":
                pair = dataSuppliers.createPersistableOptionsSupplier(TimePeriod.class).apply(context);
				break;
            case "vehicleTypes":
                pair = dataSuppliers.createPersistableOptionsSupplier(VehicleType.class).apply(context);
				break;
            case "preProcessor":
                pair = getCustomTypeComboValues(IExperimentPreProcessor.class, context, rc);
				break;
            case "postProcessor":
                pair = getCustomTypeComboValues(IExperimentPostProcessor.class, context, rc);
				break;
            case "customType":
                pair = getCustomTypeComboValues(ICustomExperiment.class, context, rc);
                break;

            case "parallelThreadsNumber":
                // Offers one thread less than the available processors, but at least one. With 12
                // processors the values are 1 to 11, and a search text of 1 keeps 1, 10 and 11,
                // while the reported size stays 11.
                long maxThreads = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
                pair = Pair.of(LongStream.rangeClosed(1, maxThreads)
                                .filter(i -> StringUtilities.containsIgnoreCase(String.valueOf(i), context.getSearchText()))
                                .boxed().collect(Collectors.toList()),
                        maxThreads);
				break;
            case "targetStatName":
                // A fixed set of six statistic keys is looked up through the statistics manager
                // and kept when its localized name contains the search text; the size is the count
                // after filtering.
                List<String> items = new ArrayList<>();
                items.add("i18n-StatisticsNames_AlphaServiceLevelProducts");
                items.add("i18n-StatisticsNames_AlphaServiceLevelOrders");
                items.add("i18n-StatisticsNames_BetaServiceLevelMoney");
                items.add("i18n-StatisticsNames_ELTServiceLevelProductsQ");
                items.add("i18n-StatisticsNames_ELTServiceLevelOrdersQ");
                items.add("i18n-StatisticsNames_ELTServiceLevelByRevenue");
                List<IStatistics> statistics = items.stream()
                        .map(this.statisticsManager::getStatisticsOrTemplate)
                        .filter(s -> StringUtilities.containsIgnoreCase(getLocalizedMessage(s.getName(), localizedMessages), context.getSearchText()))
                        .collect(Collectors.toList());
                pair =
                        Pair.of(statistics,
                                (long) statistics.size());
				break;
            case "demandVariationType":
                pair = getEnumComboValues(DemandVariationType.class, context);
				break;
            case "searchType":
                pair = getEnumComboValues(SearchType.class, context);
				break;
            case "useBigM":
                pair = getEnumComboValues(ProblemDefinitionType.class, context);
				break;
            case "clusteringMode":
                pair = getEnumComboValues(ClusteringMode.class, context);
                break;
            case "firstSolutionStrategy":
                pair = getEnumComboValues(LastMileFirstSolutionStrategy.class, context);
                break;
            case "timeTypeStart":
                // The start editor offers all or selected periods and the end editor also offers
                // selected dates; both filter on localized labels, unlike getEnumComboValues,
                // which filters on the raw constant text.
                pair = filterEnumValues(new Enum<?>[]{ExperimentTimeType.AllPeriods, ExperimentTimeType.SelectedPeriods}, context, localizedMessages);
				break;
            case "timeTypeEnd":
                pair = filterEnumValues(new Enum<?>[]{ExperimentTimeType.AllPeriods, ExperimentTimeType.SelectedPeriods, ExperimentTimeType.SelectedDates}, context, localizedMessages);
				break;
            case "sites":
                pair = dataSuppliers.createASiteOptionsSupplier().apply(context);
				shouldSortUsingGroupComparator = true;
				break;
            case "products":
                pair = dataSuppliers.createAProductOptionsSupplier().apply(context);
				shouldSortUsingGroupComparator = true;
				break;
            case "calculationMode":
                pair = getEnumComboValues(CalculationMode.class, context);

                break;
            case "resultForCalc":
                // Offers the scenario's network optimization runs; they are mapped by the MultiRun
                // branch of mapComboOption.
                List<? extends IExperimentRun> runs = runManager.getResults(rc.getScenario(), ExperimentType.NETWORK_OPTIMIZATION);
                pair = Pair.of(runs, (long) runs.size());
                break;
            case "resultPeriod":
                // Offers the distinct period labels of the CTS result selected in the rc, as
                // computed by getResultPeriod.
                List<String> periods = getResultPeriod(rc);
                pair = Pair.of(periods, (long) periods.size());
                break;
            default:
                // Any parameter name not listed above is rejected as unprocessable.
                throw new ManagerException.UnprocessableException("Unknown parameter: " + parameter);
        }

        ApiOptionList apiOptionList = new ApiOptionList();
		if (shouldSortUsingGroupComparator) {
			// Each option is wrapped with its mapped form, its localized name and whether its
			// class carries DynamicName, then ordered by GroupNameComparator; the cast requires
			// the site and product suppliers to return IPersistable values.
			apiOptionList.list = pair.getFirst().stream()
					.map(o -> (IPersistable) o)
					.map(o -> new GroupNameComparator.Element(
							mapComboOption(o),
							localizedMessages.getComplexMessage(o.getName()),
							null != o.getClass().getAnnotation(DynamicName.class)))
					.sorted(new GroupNameComparator<>())
					.map(GroupNameComparator.Element::getObject)
					.collect(Collectors.toList());
		} else {
			// Otherwise the supplier order is kept, and a null entry maps to the placeholder with
			// id -1.
			apiOptionList.list = pair.getFirst().stream().map(this::mapComboOption).collect(Collectors.toList());
		}
		// The size is the supplier's total when it reports one and otherwise the list length; it
		// is taken before the processor entries below are adjusted.
		apiOptionList.size = pair.getSecond() == null ? pair.getFirst().size() : pair.getSecond();

        // For processor editors a leading -1 placeholder, which getCustomTypeComboValues inserts
        // when nothing usable is selected, is replaced by a DEFAULT_PROCESSOR entry; the default
        // entry is put first even when there was no placeholder.
        if (parameter.equals("preProcessor") || parameter.equals("postProcessor")) {
            if (!apiOptionList.list.isEmpty() && Objects.equals(apiOptionList.list.get(0).id, "-1")) {
                apiOptionList.list.remove(0);
            }
            ApiIdNameObject defaultProcessor = new ApiIdNameObject();
            defaultProcessor.id = "DEFAULT_PROCESSOR";
            defaultProcessor.name = Messages.ExperimentController_Default;
            apiOptionList.list.add(0, defaultProcessor);
        }
        // add default, if it is pre and post post processor and first value in list is null.
        return apiOptionList;
    }

    /**
     * Gets gfa table metadata.
     *
     * @param rcId the rc id
     * @return the gfa table metadata
     */
    @Transactional(readOnly = true)
    public ApiTableMetadata getGFATableMetadata(long rcId) {

        // Describes the two-column destinations table; the column ids match the property keys
        // written by getGFATableData and the included column accepted by the destination update
        // methods.
        IExperimentData rc = experimentManager.getRC(rcId);

        ManagerException.throwConflictIf(rc.getType() != ExperimentType.GFA && rc.getType() != ExperimentType.GFA_WITH_ROADS,
                Messages.ExperimentController_No_table_destinations_for_RC + rc.getType());

        ApiTableMetadata tableMetadata = new ApiTableMetadata();
        // The table id equals the one used in the update methods' change models, so a client
        // holding this table is the one told to refresh.
        tableMetadata.id = ID_NAME_DESTINATIONS;
        tableMetadata.name = Messages.ExperimentController_Destinations;
        tableMetadata.buttons = new ArrayList<>();
        tableMetadata.properties = new ArrayList<>();
        ApiClassMetadata.ApiPropertyMetadata groupProperty = new ApiClassMetadata.ApiPropertyMetadata();
        tableMetadata.properties.add(groupProperty);
        groupProperty.id = "destination";
        groupProperty.name = Messages.ExperimentController_Destination;
        groupProperty.editor = EditorEnum.NONE;
        groupProperty.editable = false;
        groupProperty.sortable = false;
        groupProperty.filterable = false;

        // The included column is the only one with an editor; the destination column is shown
        // read-only.
        ApiClassMetadata.ApiPropertyMetadata included = new ApiClassMetadata.ApiPropertyMetadata();
        tableMetadata.properties.add(included);
        included.id = "included";
        included.name = Messages.ExperimentController_Included;
        included.editor = EditorEnum.SWITCH_EDITOR;
        included.sortable = false;
        included.filterable = false;
        return tableMetadata;
    }

    /**
     * Gets gfa table data.
     *
     * @param rcId    the rc id
     * @param skip    the skip
     * @param take    the take
     * @param request the request
     * @return the gfa table data
     */
    @Transactional(readOnly = true)
    public ApiTableData getGFATableData(long rcId, int skip, int take, ApiTablePropertiesRequest request) {

        // Returns one page of destination rows for a GFA rc, each marked with whether the group is
        // currently a destination.
        IExperimentData rc = experimentManager.getRC(rcId);

        ManagerException.throwConflictIf(rc.getType() != ExperimentType.GFA && rc.getType() != ExperimentType.GFA_WITH_ROADS,
                Messages.ExperimentController_No_table_destinations_for_RC + rc.getType());

        ApiTableData tableData = new ApiTableData();
        tableData.entityList = new ArrayList<>();
        List<IFacilityGroup> contents = ((AGFAData) rc).getDestinations();

        // sort destinations.
        List<IFacilityGroup> ddList = new ArrayList<>();
        // Same row order as the update methods use, so a row's position here is the index a later
        // selection refers to.
        ddList.addAll(rc.getScenario().getPersistables(true, FacilityGroup.class).filterExcluded());
        ddList.add(rc.getScenario().getAllCustomersGroup());
        ddList.add(rc.getScenario().getAllSitesGroup());
        Collections.sort(ddList);

        // The counter is 1-based and keeps rows whose count lies above skip and at most skip plus
        // take: with skip 10 and take 5 it returns list positions 10 to 14.
        int i = 0;
        for(IDestinationData item: (List<IDestinationData>) (List) ddList) {
            i++;
            if (i <= skip) {
                continue;
            }
            if (i > skip + take) {
                break;
            }

            // Custom types are resolved on each shown item before its name is read.
            customTypeManager.resolveCustomTypes(item);

            ApiClassData data = new ApiClassData();
            tableData.entityList.add(data);
            data.id = String.valueOf(item.getId());
            // An item with an empty name is labelled with its toString text, for both the row name
            // and the destination cell.
            data.name = !StringUtils.isEmpty(item.getName()) ? item.getName() : item.toString();
            data.propertiesList = new ArrayList<>();

            ApiClassData.ApiPropertyData destination = new ApiClassData.ApiPropertyData();
            data.propertiesList.add(destination);
            destination.key = "destination";
            destination.value = !StringUtils.isEmpty(item.getName()) ? item.getName() : item.toString();

            ApiClassData.ApiPropertyData included = new ApiClassData.ApiPropertyData();
            data.propertiesList.add(included);
            included.key = "included";
            // Membership is checked with contains, which relies on the groups' equals against the
            // rc's destination list.
            included.value = contents.contains(item);
        }
        // The total is the size of the full row list, not of the page, so clients can page through
        // it.
        tableData.totalEntityCount = ddList.size();
        return tableData;
    }

    /**
     * Gets rc dashboard.
     *
     * @param rcId the rc id
     * @return the rc dashboard
     */
    @Transactional(readOnly = true)
    public ApiRCDashboard getRCDashboard(long rcId) {
        // Maps the rc straight to its dashboard form with no custom-type resolution.
        return mapper.map(experimentManager.getRC(rcId), ApiRCDashboard.class);
    }

    /**
     * reset advanced settings
     *
     * @param commandUUID       the command uuid
     * @param rcId              the rc id
     * @param requestedUsername the requested username
     * @return the api a run configuration
     */
    @Transactional
    public ApiARunConfiguration resetAdvancedSettings(final String commandUUID, final Long rcId, final String requestedUsername) {
        // Restores the advanced settings of Last Mile and GFA configurations as one undoable
        // command and returns the reread rc; any other configuration type comes back unchanged and
        // no command runs.
        ApiARunConfiguration rc = getRc(rcId);
        RunConfigurationDTO beforeConfiguration;
        RunConfigurationDTO afterConfiguration;
        if (rc instanceof ApiLastMileOptimizationRunConfiguration) {
            // The undo DTO holds only the three fields being reset; with no nullable fields
            // allowed, a field that is currently null is left out of it.
            beforeConfiguration =
                    createRunConfigurationDtoFromApiRunConfiguration(
                        rc,
                        null,
                        Set.of(
                                "useDeepSearch",
                                "firstSolutionStrategy",
                                "minimizeAllVehiclesSpan"
                        )
                    );
            afterConfiguration = new RunConfigurationDTO();
            afterConfiguration.setId(rcId);
            afterConfiguration.addParameter("useDeepSearch", false);
            // The first solution strategy is sent as an id-name object built from the default
            // constant's name and text, the same shape the option list uses.
            LastMileFirstSolutionStrategy defaultFirstSolutionStrategy = LastMileOptimizationConstants.getLMODefaultFirstSolutionStrategy();
            afterConfiguration.addParameter("firstSolutionStrategy", new ApiIdNameObject(defaultFirstSolutionStrategy.name(), defaultFirstSolutionStrategy.toString()));
            afterConfiguration.addParameter("minimizeAllVehiclesSpan", false);
        } else if (rc instanceof ApiAGFARunConfiguration) {
            beforeConfiguration =
                    createRunConfigurationDtoFromApiRunConfiguration(
                            rc,
                            null,
                            Set.of(
                                    "maxIterations",
                                    "maxHeatLength",
                                    "divider"
                            )
                    );
            afterConfiguration = new RunConfigurationDTO();
            afterConfiguration.setId(rcId);
            // GFA defaults come from configuration properties; a property that is not set yields a
            // null value for that parameter.
            afterConfiguration.addParameter(
                    "maxIterations",
                    env.getProperty(
                            "alx.settings.advanced-gfa.max-iterations",
                            Integer.class
                    )
            );
            afterConfiguration.addParameter(
                    "maxHeatLength",
                    env.getProperty(
                            "alx.settings.advanced-gfa.max-heat-length",
                            Integer.class
                    )
            );
            afterConfiguration.addParameter(
                    "divider",
                    env.getProperty(
                            "alx.settings.advanced-gfa.divider",
                            Double.class
                    )
            );
        } else {
            return rc;
        }
        ExperimentSettingsChangeCommand command = new ExperimentSettingsChangeCommand(
                commandUUID,
                experimentManager,
                rcId,
                afterConfiguration,
                beforeConfiguration
        );
        command.addChangeModel(
                ChangeModel.builder()
                        .rcId(rcId)
                        .scenarioId(rc.scenarioId)
                        .type("experiment-settings")
                        .build()
        );
        commonManager.execute(command, requestedUsername);
        // The configuration is reread after execution so the result reflects the values the
        // command actually applied.
        return getRc(rcId);
    }

    /**
     * check if two objects have same properties
     *
     * @param fieldNames           the field names
     * @param oldConfigurationDto  the old configuration dto
     * @param newConfigurationDto  the new configuration dto
     * @return true, if successful
     */
    private boolean arePropertiesEqual(
            Set<String> fieldNames,
            RunConfigurationDTO oldConfigurationDto,
            RunConfigurationDTO newConfigurationDto
    ) {
        // Compares only the named fields: the sets of present keys must match and every value must
        // be equal. Old a=1, b=2 against new a=1 gives false because the key sets differ.
        Map<String, Object> oldProperties =
                oldConfigurationDto.getParameterNameToParameterMap(fieldNames);
        Map<String, Object> newProperties =
                newConfigurationDto.getParameterNameToParameterMap(fieldNames);
        return oldProperties.keySet().equals(newProperties.keySet())
                && oldProperties.keySet()
                .stream()
                .allMatch(k -> oldProperties.get(k).equals(newProperties.get(k)));
    }

    /**
     * update rc
     *
     * @param commandUUID       the command uuid
     * @param apiRC             the api rc
     * @param requestedUsername the requested username
     * @return the api a run configuration
     */
    @Transactional
    public ApiARunConfiguration update(
            final String commandUUID,
            final ApiARunConfiguration apiRC,
            final String requestedUsername
    ) {
        // Records the request's differences from the stored rc as an undoable settings change,
        // adding a variation command for comparison configurations, and returns the reread rc.
        ApiARunConfiguration currentApiRC = getRc(apiRC.id);
        // Both DTOs allow null for seed and randomSeed so clearing them is recorded; every other
        // null field is left out of both DTOs.
        RunConfigurationDTO oldConfigurationDto =
                createRunConfigurationDtoFromApiRunConfiguration(
                        currentApiRC,
                        Set.of("seed", "randomSeed"),
                        null
                );
        RunConfigurationDTO newConfigurationDto =
                createRunConfigurationDtoFromApiRunConfiguration(
                        apiRC,
                        Set.of("seed", "randomSeed"),
                        null
                );

        CompoundCommand command = new CompoundCommand();

        // For comparison configurations the variation command built from the selected scenario ids
        // is added to the compound command before the settings change.
        if (apiRC instanceof ApiComparisonRC) {
            ApiComparisonRC comparisonRC = (ApiComparisonRC) apiRC;
            command.addCommand(this.comparisonService.createVariation(
                    comparisonRC.id, comparisonRC.selectedScenarioIdList
            ));
        }

        ExperimentSettingsChangeCommand experimentSettingsChangeCommand = new ExperimentSettingsChangeCommand(
                commandUUID,
                experimentManager,
                apiRC.id,
                newConfigurationDto,
                oldConfigurationDto
        );
        experimentSettingsChangeCommand.addChangeModel(
                ChangeModel.builder()
                        .rcId(apiRC.id)
                        .scenarioId(apiRC.scenarioId)
                        .type("experiment-settings")
                        .build()
        );

        if (apiRC instanceof ApiLastMileOptimizationRunConfiguration) {
            RunConfigurationParameterDTO seedParameter = newConfigurationDto.getParameters()
                    .stream()
                    .filter(v -> v.getParameterName().equals("seed"))
                    .findFirst()
                    .orElse(null);

            // When the request sends a seed parameter with a null value and the stored Last Mile
            // rc has no random seed, a fresh random seed is put in the new DTO, with a null old
            // value so undo clears it again.
            if (
                    null != seedParameter &&
                            null == seedParameter.getParameter() &&
                            experimentManager.getRC(apiRC.id) instanceof LastMileOptimizationData rc &&
                            null == rc.getRandomSeed()
            ) {
                Random random = new Random();
                oldConfigurationDto.addParameter("randomSeed", null);
                newConfigurationDto.addParameter("randomSeed", random.nextLong());
            }

            // When a field that affects orders changes, the orders table is told to refresh, and
            // also its details and metadata when a meta-affecting field changed. This change model
            // is not sent on undo or redo, and the command is told to send its change models once
            // during execution.
            if (!arePropertiesEqual(
                    ApiLastMileOptimizationRunConfiguration.getOrderAffectingFieldNames(),
                    oldConfigurationDto,
                    newConfigurationDto
            )) {
                boolean metaChanged = !arePropertiesEqual(
                        ApiLastMileOptimizationRunConfiguration.getOrderMetaAffectingFieldNames(),
                        oldConfigurationDto,
                        newConfigurationDto
                );
                experimentSettingsChangeCommand.addChangeModel(
                        ChangeModel.builder()
                                .rcId(apiRC.id)
                                .scenarioId(apiRC.scenarioId)
                                .tableId("orders")
                                .type("table-data")
                                .customParams(
                                        TableCustomParams.builder()
                                                .isRefreshDetailsAndData(metaChanged)
                                                .build()
                                )
                                .doNotSendUndoRedoChangeModels(true)
                                .build()
                );
                experimentSettingsChangeCommand.setNeedToSendChangeModelOnceWhileExecution();
            }
        }

        // The settings change is added last, so the compound command holds it after any variation
        // command.
        command.addCommand(experimentSettingsChangeCommand);

        commonManager.execute(command, requestedUsername);
        return getRc(apiRC.id);
    }

    /**
     * Lists all RC with states
     *
     * @param scenarioId the scenario id
     * @param projectId  the project id
     * @return the list
     */
    @Transactional(readOnly = true)
    public List<ApiBasicRunConfiguration> listRcWithState(Long scenarioId,
                                                          Long projectId) {
        // Without a scenario id every configuration of the project is listed; with one, only that
        // scenario's. Both paths keep only configurations whose project id equals the given one,
        // so a scenario from another project yields an empty list.
        List<IExperimentData> rcs = scenarioId == null
                ? experimentManager.getProjectRunConfigurations(projectId, false)
                : experimentManager.getRunConfigurations(
                        scenarioManager.getScenario(scenarioId), false
        );
                return rcs.stream()
                    .filter(iExperimentData -> iExperimentData.getProjectId().equals(projectId))
                    .map(this::createApiBasicRunConfiguration)
                    .collect(Collectors.toList());
    }

    /**
     * lists specified RCs with states.
     *
     * @param rcIdList the rc id list
     * @return the list
     */
    @Transactional(readOnly = true)
    public List<ApiBasicRunConfiguration> listRcWithStateByIdList(final List<Integer> rcIdList) {
        // Builds status rows for the given rc ids in the order given; each id is loaded through
        // getRC.
        ArrayList<IExperimentData> rcs = new ArrayList<>();
        for (Integer rcId : rcIdList) {
            rcs.add(experimentManager.getRC(rcId));
        }
        return rcs
            .stream()
            .map(this::createApiBasicRunConfiguration)
            .collect(Collectors.toList());
    }

    /**
     * Create api basic run configuration.
     *
     * @param rc the rc
     * @return the api basic run configuration
     */
    @NotNull
    private ApiBasicRunConfiguration createApiBasicRunConfiguration(IExperimentData rc) {
        // Merges execution, validation and feasibility state, simulation or experiment progress,
        // route statistics and run status into one row for the rc.
        ExecutionState state = executionService.getStatus(rc.getId());
        IValidationState validationRcState = validationManager.getRcState(rc);
        ApiBasicRunConfiguration apiBasicRunConfiguration = new ApiBasicRunConfiguration();
        apiBasicRunConfiguration.id = rc.getId();
        apiBasicRunConfiguration.type = rc.getType();
        apiBasicRunConfiguration.name = rc.getName();
        // The execution state is mapped by enum name, so ApiGenericState must contain every name
        // the execution state can have, or valueOf throws IllegalArgumentException.
        apiBasicRunConfiguration.status = ApiGenericState.valueOf(state.getGenericState().name());
        apiBasicRunConfiguration.scenarioId = rc.getScenarioId();
        apiBasicRunConfiguration.projectId = rc.getProjectId();
        apiBasicRunConfiguration.step = state.getStep() == null ? null : state.getStep().name();
        apiBasicRunConfiguration.validationStatus = toApiValidationStatus(validationRcState);
        IFeasibleCheckStatus feasibleCheckState = experimentManager.getFeasibleCheckStatus(rc.getId());
        apiBasicRunConfiguration.feasibleCheckStatus = toApiFeasibilityCheckStatus(feasibleCheckState);
        // Feasibility details are reported available exactly when the check status holds at least
        // one indicator.
        apiBasicRunConfiguration.isFeasibleCheckDataAvailable = !feasibleCheckState.getIndicators().isEmpty();

        // With a live simulation host the row gets its real-time scale and its progress, and the
        // rc id is used as the animation model id.
        if (rc instanceof SimulationData) {
            IExperimentHost host = executionService.getHost(rc);
            if (host != null) {
                apiBasicRunConfiguration.speed = host.getExperiment()
                        .getEngine()
                        .getRealTimeScale();
                apiBasicRunConfiguration.progress = host.getProgress();
                apiBasicRunConfiguration.animationModelId = rc.getId();
            }
        }

        IExperiment<?> experiment = executionService.getExperiment(rc);
        if (experiment instanceof IProgressable) {
            // A progressable experiment's progress replaces the host progress set above; model
            // time is reported only for a simulation that has no host.
            apiBasicRunConfiguration.progress = ((IProgressable) experiment).getProgress();
            if (rc instanceof SimulationData) {
                IExperimentHost host = executionService.getHost(rc);
                if (host == null) {
                    apiBasicRunConfiguration.modelTime = ((IProgressable) experiment).getModelTime();
                }
            }
        }

        IExecutor executor = executionService.getExecutor(rc);
        if (executor != null) {
            // Route statistics appear only while an executor exists for the rc; the pair's two
            // numbers are passed to the progress entry in order.
            Pair<Long, Long> stats = executor.getRoutesStats();
            apiBasicRunConfiguration.routesProgress = new ApiRoutesProgressEntry(stats.getFirst(), stats.getSecond());
        }

        RunStatusDetails runStatus = experimentManager.getRcRunStatusById(rc.getId());
        if (runStatus != null) {
            // Run status is filled only when the manager reports one for the rc; otherwise the
            // field stays unset.
            apiBasicRunConfiguration.runStatus = runStatus.getRunStatus().name();
        }
        return apiBasicRunConfiguration;
    }

    /**
     * create run configuration dto from api run configuration
     *
     * @param apiRC             the api rc
     * @param allowNullFields   the allow null fields
     * @param includeFields     the include fields
     * @return the run configuration dto
     */
    private RunConfigurationDTO createRunConfigurationDtoFromApiRunConfiguration(
            ApiARunConfiguration apiRC,
            Set<String> allowNullFields,
            Set<String> includeFields
    ) {
        // Builds a DTO from every reflected field of the API object. An empty or null include set
        // means all fields; null values are skipped unless their name is allowed; the field named
        // variations is always skipped.
        boolean hasIncludeFields = null != includeFields && includeFields.size() > 0;
        boolean hasAllowNullFields = null != allowNullFields && allowNullFields.size() > 0;

        RunConfigurationDTO newConfigurationDto = new RunConfigurationDTO();
        newConfigurationDto.setId(apiRC.id);
        ReflectionUtil.getFields(apiRC.getClass())
                .stream()
                .filter(f -> !hasIncludeFields || includeFields.contains(f.getName()))
                .forEach(f -> {
                    // Fields are read even when private; a failed read is wrapped in an internal
                    // exception, which aborts building the whole DTO.
                    f.setAccessible(true);
                    String p = f.getName();
                    Object newValue = null;
                    try {
                        newValue = f.get(apiRC);
                    } catch (IllegalAccessException e) {
                        throw new ManagerException.InternalException(e);
                    }
                    if (
                            (newValue != null || hasAllowNullFields && allowNullFields.contains(p)) &&
                            !p.equals("variations")
                    ) {
                        // A field annotated with ApiRCPropertyMapping is stored under the
                        // annotation's entity property name as well as its own name; other fields
                        // are stored under their own name only.
                        ApiRCPropertyMapping propertyMappingAnnotation =
                                f.getAnnotation(ApiRCPropertyMapping.class);
                        if (null != propertyMappingAnnotation) {
                            newConfigurationDto.addParameter(
                                    p,
                                    propertyMappingAnnotation.entityPropertyName(),
                                    newValue
                            );
                        } else {
                            newConfigurationDto.addParameter(p, newValue);
                        }
                    }
                });
        return newConfigurationDto;
    }

    /**
     * Map combo option.
     *
     * @param o the o
     * @return the api id name object
     */
    @NotNull
    private ApiIdNameObject mapComboOption(Object o) {
        // Turns any supported option value into an id-name pair. Values already of that type pass
        // through, and null becomes the placeholder with id -1 and an empty name.
        if (o instanceof ApiIdNameObject) {
            return (ApiIdNameObject) o;
        }
        ApiIdNameObject o1 = new ApiIdNameObject();

        if (o == null) {
            o1.id = "-1";
            o1.name = "";
        } else if (o instanceof CalculationMode cm){
            ApiIdNameDataObject apiIdNameDataObject = new ApiIdNameDataObject();
            apiIdNameDataObject.id = cm.name();
            apiIdNameDataObject.name = cm.getName();
            apiIdNameDataObject.data = cm.getData();
            o1 = apiIdNameDataObject;
        } else if (o instanceof Enum) {
            Enum<?> e = (Enum<?>) o;
            o1.id = e.name();
            o1.name = o.toString();
        } else if (o instanceof IPossiblyLinearExpression) {
            o1.id = ((IPossiblyLinearExpression) o).getId().toString();
            o1.name = ((IPossiblyLinearExpression) o).getAssignedName();
        } else if (o instanceof IPersistable) {
            o1.id = ((IPersistable) o).getId().toString();
            // Among persistables, time periods use toString, groups use their decorated name, and
            // all others use their plain name.
            if (o instanceof TimePeriod) {
                o1.name = o.toString();
            } else if (o instanceof IGroup) {
                o1.name = ((IGroup) o).getDecoratedName();
            } else {
                o1.name = ((IPersistable) o).getName();
            }
        } else if (o instanceof Class) {
            o1.id = ((Class<?>) o).getName();
            o1.name = CustomTypeManager.getName((Class<?>) o);
        } else if (o instanceof CustomType) {
            o1.id = ((CustomType<?>) o).getClsName();
            o1.name = CustomTypeManager.getReadableText((CustomType<?>) o);
        } else if (o instanceof Integer || o instanceof Long) {
            o1.id = o.toString();
            o1.name = o.toString();
        } else if (o instanceof IStatistics) {
            o1.id = ((IStatistics) o).getName();
            o1.name = ((IStatistics) o).getText();
        } else if (o instanceof MultiRun) {
            MultiRun<?> run = (MultiRun<?>) o;
            o1.id = String.valueOf(run.getId());
            o1.name = run.getName();
        } else if (o instanceof String) {
            String str = (String) o;
            o1.id = str;
            o1.name = str;
        } else {
            // Any other type is rejected as unimplemented, naming the runtime class.
            throw new ManagerException.UnimplementedException("Unsupported value type" + o.getClass());
        }
        return (ApiIdNameObject) o1;
    }

    /**
     * Gets custom type combo values.
     *
     * @param ctClass the ct class
     * @param context the context
     * @param data    the data
     * @return the custom type combo values
     */
    private Pair<List<?>, Long> getCustomTypeComboValues(Class<?> ctClass, IContext context, IExperimentData data) {
        // Pre- and post-processors are chosen by the rc's experiment type; any other custom type
        // class lists every registered implementation.
        List<?> list;
        if (ctClass.equals(IExperimentPreProcessor.class)) {
            list = customTypeManager.getExperimentPreProcessors(data.getType());
        } else if (ctClass.equals(IExperimentPostProcessor.class)) {
            list = customTypeManager.getExperimentPostProcessors(data.getType());
        } else {
            list = customTypeManager.getCustomTypes(ctClass);
        }
        // Options are sorted by their display name and then filtered by the search text, so the
        // list order does not depend on the registry order.
        list = list.stream()
                .sorted(Comparator.comparing(ct -> mapComboOption(ct).name))
                .filter(o -> StringUtilities.containsIgnoreCase(mapComboOption(o).name, context.getSearchText()))
                .collect(Collectors.toList());

        // The rc's current choice decides the first entry: a null placeholder when nothing is set
        // or the resolved type is null or empty, the instance itself when it cannot be resolved,
        // and nothing extra when it resolves. Returning null as the size makes options use the
        // list length.
        CustomType<?> ctInstance = data.getCustomType(ctClass);
        if (ctInstance == null) {
            // - not instantiated: show not implemented entry with name, if unresolved
            list.add(0, null);
        } else {
            ctInstance = customTypeManager.resolveCustomType(ctInstance);
            if (ctInstance == null || ctInstance.isEmpty()) {
                // If null, it is processed as -1
                list.add(0, null);
            } else if (!ctInstance.isResolved()) {
                ((List<Object>) list).add(0, ctInstance);
            }
        }
        return Pair.of(list, null);
    }

    /**
     * Gets enum combo values.
     *
     * @param type    the type
     * @param context the context
     * @return the enum combo values
     */
    private Pair<List<?>, Long> getEnumComboValues(Class<? extends Enum<?>> type, ScenarioContext context) {
        // Filters all constants of the enum on their raw toString text, since no localized
        // messages are passed.
        return filterEnumValues(type.getEnumConstants(), context, null);
    }

    /**
     * Filter enum values.
     *
     * @param values the values
     * @param context the context
     * @param localizedMessages the localized messages
     * @return the pair
     */
    private Pair<List<?>, Long> filterEnumValues(Enum<?>[] values, ScenarioContext context, LocalizedMessages localizedMessages) {
        // The size counts every candidate before filtering: three constants with one match give a
        // list of one and a size of three.
        long size = values.length;
        List<?> list = Stream.of(values)
                .filter(c -> StringUtilities.containsIgnoreCase(getLocalizedMessage(c.toString(), localizedMessages), context.getSearchText()))
                .collect(Collectors.toList());
        return new Pair<>(list, size);
    }

    /**
     * Gets localized messages.
     *
     * @param message the message
     * @param localizedMessages the localized messages
     * @return the string
     */
    private String getLocalizedMessage(String message, LocalizedMessages localizedMessages) {
        // Without localized messages the key itself is returned, so filtering then works on raw
        // text.
        return null != localizedMessages
                ? localizedMessages.getMessage(message)
                : message;
    }

    /**
     * Return Measurement unit type values according to property
     *
     * @param propertyName the property name
     * @param context  the context
     * @return the unit combo values
     */
    private Pair<List<?>, Long> getUnitComboValues(String propertyName, ScenarioContext context) {
        // Maps each unit-bearing property to the measurement unit types it may use and lets the
        // unit supplier page and filter them; product units use the type set from getVWC.
        final MeasurementUnitType[] types;
        switch (propertyName) {
            case "financesUnit":
                types = new MeasurementUnitType[]{MeasurementUnitType.Currency};
                break;
            case "distanceUnit":
            case "routesPrecisionUnit":
                types = new MeasurementUnitType[]{MeasurementUnitType.Distance};
                break;
            case "timeUnit":
            case "maxSlackTimeLimitUnit":
            case "maxTravelTimeLimitUnit":
            case "maxCalculationTimeLimitUnit":
                types = new MeasurementUnitType[]{MeasurementUnitType.Time};
                break;
            case "productUnit":
                types = MeasurementUnitType.getVWC();
                break;
            default:
                throw new ManagerException.InvalidPropertyValueException(
                        "Unsupported property name " + propertyName);
        }

        return dataSuppliers.createUnitOptionsSupplier(types)
                .apply(context);
    }

    /**
     * Gets rc.
     *
     * @param rcId the rc id
     * @return the rc
     */
    private ApiARunConfiguration getRc(long rcId) {
        // Loads, resolves and maps an rc to its API class. For risk analysis the target statistic
        // is replaced by an id-name pair, or by id -1 with the not-defined label when no statistic
        // or template is found.
        IExperimentData rc = experimentManager.getRC(rcId);
        resolveCustomTypes(rc);
        ApiARunConfiguration apiRC = mapper.map(rc, (Type) RunConfigurationUtils.getApiRcClass(rc));
        if (rc.getType() == ExperimentType.RISK_ANALYSIS) {
            ApiRARC apiRARC = (ApiRARC) apiRC;
            IStatistics statistics = statisticsManager.getStatisticsOrTemplate(((RiskAnalysisExperimentData) rc).getTargetStatName());
            apiRARC.targetStatName = new ApiIdNameObject();
            if (statistics != null) {
                apiRARC.targetStatName.id = statistics.getName();
                apiRARC.targetStatName.name = statistics.getText();
            } else {
                apiRARC.targetStatName.id = "-1";
                apiRARC.targetStatName.name = Messages.ExperimentController_Not_defined;
            }
        }

        return apiRC;
    }

    /**
     * get result period for CTS
     *
     * @param rc the rc
     * @return the result period
     */
    private List<String> getResultPeriod(final IExperimentData rc) {
        // Only CTS configurations reach this, so the cast holds for options requests with the
        // resultPeriod parameter. Without a selected result, or when that result is marked
        // removed, the list is empty.
        CtsResultForCalcPreferences resultForCalcPreferences = ((CostToServeData) rc).getResultForCalc();
        if (resultForCalcPreferences != null && !resultForCalcPreferences.isRemoved()) {
            final OptimizationRun run = (OptimizationRun) runManager.getRun(resultForCalcPreferences.getNoResultId());
            // Period labels sit in the second cell of each flows-details row; rows with fewer than
            // two cells are skipped. Rows A P1, B P1, C, D P2 give P1 and P2, in first-seen order.
            final int periodIndex = 1;
            return run.getStatisticsContainer().getCustomTableData()
                    .stream()
                    .filter(d -> "i18n-StatisticsNames_FlowsDetails".equals(d.getName()))
                    .findFirst()
                    .map(CustomTableData::getData)
                    .map(list ->
                        list.stream()
                        .map(row -> row.getData().size() > 1 ? (String) row.getData().get(periodIndex) : null)
                        .filter(Objects::nonNull)
                        .distinct()
                        .toList()
                    )
                    .orElse(Collections.emptyList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Resolve custom types.
     *
     * @param rc the rc
     */
    private void resolveCustomTypes(IExperimentData rc) {
        // The run configuration's own types (pre- and post-processor) are read back by class name.
        customTypeManager.resolveCustomizedObject(rc);
        // For variation experiments the objects reached through each variation's accessor are
        // resolved too; variations without an accessor are skipped.
        if (rc instanceof VariationExperimentData) {
            ((VariationExperimentData) rc).getVariations().stream().filter(v -> null != v.getAccessor()).map(v -> v.getAccessor().getObject()).forEach(customTypeManager::resolveCustomTypes);
        }
    }

    /**
     * To api validation status.
     *
     * @param validationState the validation state
     * @return the api validation status
     */
    @NotNull
    private ApiValidationStatus toApiValidationStatus(IValidationState validationState) {
        // States are checked in this order, so a state that is both HasErrors and HasWarnings
        // reports ERROR; null or any other state reports NOT_CONDUCTED.
        if (validationState instanceof IValidationState.Ok) {
            return ApiValidationStatus.VALID;
        } else if (validationState instanceof IValidationState.HasErrors) {
            return ApiValidationStatus.ERROR;
        } else if (validationState instanceof IValidationState.HasWarnings) {
            return ApiValidationStatus.WARNING;
        }
        return ApiValidationStatus.NOT_CONDUCTED;
    }

    /**
     * To api feasible check status.
     *
     * @param feasibleCheckState the feasible check state
     * @return the api feasibility check status
     */
    @NotNull
    private ApiFeasibilityCheckStatus toApiFeasibilityCheckStatus(IFeasibleCheckStatus feasibleCheckState) {
        // Both infeasible variants map to INFEASIBLE; null or any unlisted state reports
        // NOT_CONDUCTED.
        if (feasibleCheckState instanceof IFeasibleCheckStatus.Ok) {
            return ApiFeasibilityCheckStatus.OK;
        } else if (feasibleCheckState instanceof IFeasibleCheckStatus.Infeasible) {
            return ApiFeasibilityCheckStatus.INFEASIBLE;
        } else if (feasibleCheckState instanceof IFeasibleCheckStatus.InfeasibleWithData) {
            return ApiFeasibilityCheckStatus.INFEASIBLE;
        } else if (feasibleCheckState instanceof IFeasibleCheckStatus.HasError) {
            return ApiFeasibilityCheckStatus.ERROR;
        } else if (feasibleCheckState instanceof IFeasibleCheckStatus.HasNoSolution) {
            return ApiFeasibilityCheckStatus.NO_SOLUTION;
        } else if (feasibleCheckState instanceof IFeasibleCheckStatus.WasInterrupted) {
            return ApiFeasibilityCheckStatus.INTERRUPTED;
        }
        return ApiFeasibilityCheckStatus.NOT_CONDUCTED;
    }

    /**
     * Create feasible check panel metadata
     *
     * @param rcId     the ID of an experiment
     * @param tableId  the ID of a table
     * @return the panel metadata
     */
    public ApiFeasibleCheckPanelMetadata feasibleCheckPanelMetaInformation(String rcId, String tableId) {
        // Describes the feasibility panel as a text message column and a link column for the
        // source.
        ApiFeasibleCheckPanelMetadata apifeasibleCheckPanelMetadata = new ApiFeasibleCheckPanelMetadata(tableId, tableId); // id and name are both the table id

        apifeasibleCheckPanelMetadata.properties.add(new ApiValidationPanelMetadata.Property("message", "i18n-message", EditorEnum.TEXT_EDITOR.name(), false));
        apifeasibleCheckPanelMetadata.properties.add(new ApiValidationPanelMetadata.Property("source", "i18n-source", EditorEnum.LINK_EDITOR.name(), false));

        return apifeasibleCheckPanelMetadata;
    }

    /**
     * get feasible check indicators
     *
     * @param rcId      the ID of an experiment
     * @param skip      the number of elements to skip
     * @param take      the number of elements to take
     * @param tableId   the ID of a table
     * @param locale    the locale
     * @return the info about indicators
     */
    public ApiTableData getFeasibleCheckIndicatorsInformation(Long rcId, int skip, int take, String tableId, Locale locale) {
        // Returns one page of feasibility indicators. The end index is clipped to the list size,
        // so skip 5 and take 5 over seven indicators gives indexes 5 and 6; skip must not exceed
        // the count, or subList throws.
        List<IIndicator<?>> indicators = experimentManager.getFeasibleCheckIndicators(rcId);
        ApiTableData apiTableData = new ApiTableData();

        if (!indicators.isEmpty()) {
            if (indicators.size() >= take + skip) {
                apiTableData = processFeasibleCheckIndicatorsCollection(indicators.subList(skip, take + skip), locale);
            } else {
                apiTableData = processFeasibleCheckIndicatorsCollection(indicators.subList(skip, indicators.size()), locale);
            }
        }

        // The total counts all indicators, not just the page; an empty indicator list yields a
        // table with no entity list set and a total of zero.
        apiTableData.totalEntityCount = indicators.size();
        // The indicators are updated after they are read, so this call returns the data as it was
        // before the update; the update's result is not used here.
        experimentManager.updateFeasibleCheckIndicators(rcId);
        return apiTableData;
    }

    /**
     * Process feasible check indicators list
     *
     * @param indicators original list
     * @param locale     for localization
     * @return processed values
     */
    public ApiTableData processFeasibleCheckIndicatorsCollection(List<IIndicator<?>> indicators, Locale locale) {
        // Converts each indicator through the helper in list order, localized with the given
        // locale.
        ApiTableData apiTableData = new ApiTableData();
        apiTableData.entityList = indicators.stream()
                .map(indicator -> indicatorsProcessHelper.processIndicator(indicator, locale))
                .collect(Collectors.toList());
        return apiTableData;
    }

    /**
     * Resets the feasibility check status of the network optimization rc of the given scenario
     * and sends notification about it.
     *
     * @param scenarioId        the scenario id
     * @param username          the username
     */
    public void resetExperimentFeasibilityCheckStatus(Long scenarioId, String username) {
        // Acts only when the scenario has a network optimization rc, and notifies only when
        // updating its indicators reports a change.
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        Optional.ofNullable(experimentManager.getRunConfiguration(scenario, ExperimentType.NETWORK_OPTIMIZATION))
                .ifPresent(rc -> {
                    if (experimentManager.updateFeasibleCheckIndicators(rc.getId())) {
                        createAndSendNotificationMessage(rc, username);
                    }
                });
    }

    /**
     * reset run configurations validation result, if it has no validation running
     *
     * @param scenarioId            the scenario id
     * @param username              the username
     */
    public void resetRcResultIfValidationIsNotRunning(Long scenarioId, String username){
        // Every rc is offered to resetRcResult first, and the returned flag selects which ones are
        // notified; all resets happen before any notification is sent.
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        List<IExperimentData> rcs = experimentManager.getRunConfigurations(scenario, false);
        List<IExperimentData> ids = rcs.stream()
                .filter(rc -> validationManager.resetRcResult(rc.getId()))
                .collect(Collectors.toList());
        for (IExperimentData id : ids) {
            notificationService.sendExperimentNotificationMessage(id, username);
        }
    }

    /**
     * Sends notification about the changed feasible check status.
     *
     * @param rc        experiment run configuration
     * @param username  the username of user
     */
    private void createAndSendNotificationMessage(IExperimentData rc, String username) {
        notificationService.sendExperimentNotificationMessage(rc, username);
    }

    /**
     * get number of feasibility issues
     *
     * @param rcId  the ID of the experiment
     * @return the number of feasibility issue
     */
    public ApiFeasibilityPanelCount getFeasibilityIndicatorsCount(Long rcId) {
        // Counts every feasibility indicator of the rc, not just one page.
        int indicatorsCount = experimentManager.getFeasibleCheckIndicators(rcId).size();
        return new ApiFeasibilityPanelCount(indicatorsCount);
    }

    /**
     * Get progress information from active run configuration with provided ID and summary them to table
     * (if and only if run configuration has be executed)
     *
     * @param rcId               the rc id
     * @param skip               the skip
     * @param take               the take
     * @param tableId            the table id
     * @param locale             the locale
     * @return the progress information
     */
    public ApiTableData getProgressInformation(Long rcId, int skip, int take, String tableId, Locale locale) {

        // Last Mile progress comes from the result of the running experiment and is an empty table
        // when none is running; every other type reads network optimization statuses by rc id.
        IExperimentData rc = experimentManager.getRC(rcId);

        if (rc instanceof LastMileOptimizationData) {
            LastMileOptimizationExperiment experiment = (LastMileOptimizationExperiment) executionService.getExperiment(rc);
            if (null != experiment) {
                return experimentManager.getLMOStatuses(experiment.getResult(), skip, take, tableId, locale);
            } else {
                return new ApiTableData();
            }
        }
        return experimentManager.getNOStatusesById(rcId, skip, take, tableId, locale);
    }

    /**
     * Get meta information about provided table tableId
     *
     * @param tableId    the String ID of table whose metainformation is requested
     * @param rcId       the ID of an experiment run configuration
     * @param locale     the locale
     * @return the properties of a table
     */
    public ApiTableMetadata getProgressMetaInformation(String tableId, Long rcId, Locale locale) {
        // Вспомогательные классы и типы данных для работы с таблицей
        ApiTableMetadata apiTableMetadata = new ApiTableMetadata();
        // Both the id and the name are the table id; an unknown table id returns this metadata
        // with no properties assigned.
        apiTableMetadata.id = tableId;
        apiTableMetadata.name = tableId;

        // Мета информация таблиц
        switch (tableId) {
            case "iterations-top": {
                IExperimentData experimentData = experimentManager.getRC(rcId);
                Settings settings = experimentData.getStatisticsSettings();
                ArrayList<ApiClassMetadata.ApiPropertyMetadata> properties = new ArrayList<>();
                // The sites column is always present; each statistic column is added only when its
                // statistic is in the rc's settings and resolved. With only flows amount and total
                // costs sum resolved, the columns are sites, amount and totalcostssum.
                properties.add(new ApiClassMetadata.ApiPropertyMetadata("sites", Messages.TableManager_Sites, EditorEnum.TEXT_EDITOR, false, false, false, false));

                Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_FlowsAmount"))
                        .filter(IStatistics::isResolved)
                        .ifPresent(s -> {
                            properties.add(new ApiClassMetadata.ApiPropertyMetadata("amount",
                                    Messages.StatisticsNames_FlowsAmount, EditorEnum.DOUBLE_EDITOR, false, false, false, false));
                        });

                Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_LinearCosts"))
                        .filter(IStatistics::isResolved)
                        .ifPresent(s -> {
                            properties.add(new ApiClassMetadata.ApiPropertyMetadata("costs",
                                    Messages.StatisticsNames_LinearCosts, EditorEnum.DOUBLE_EDITOR, false, false, false, false));
                        });

                Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_TotalCostsSum"))
                        .filter(IStatistics::isResolved)
                        .ifPresent(s -> {
                            properties.add(new ApiClassMetadata.ApiPropertyMetadata("totalcostssum",
                                    Messages.StatisticsNames_TotalCostsSum, EditorEnum.DOUBLE_EDITOR, false, false, false, false));
                        });

                Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_TotalDemandFulfillmentPct"))
                        .filter(IStatistics::isResolved)
                        .ifPresent(s -> {
                            properties.add(new ApiClassMetadata.ApiPropertyMetadata("totaldemand",
                                    Messages.StatisticsNames_TotalDemandFulfillmentPct, EditorEnum.DOUBLE_EDITOR, false, false, false, false));
                        });

                apiTableMetadata.properties = properties;
                return apiTableMetadata;
            }
            case "current-iteration": {
                // Fixed columns are built with List.of, so the returned property list cannot be
                // modified by callers.
                apiTableMetadata.properties = List.of(
                        new ApiClassMetadata.ApiPropertyMetadata("sites", Messages.TableManager_Sites, EditorEnum.TEXT_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("best", Messages.NOExperiment_Best_objective, EditorEnum.DOUBLE_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("gap", Messages.NOExperiment_Objective_gap, EditorEnum.DOUBLE_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("time", Messages.NOExperiment_Time_sec, EditorEnum.DOUBLE_EDITOR, false, false, false, false)
                );
                return apiTableMetadata;
            }
            case "current-solution": {
                apiTableMetadata.properties = List.of(
                        new ApiClassMetadata.ApiPropertyMetadata("source", "i18n-CustomTableHeaders_Source", EditorEnum.TEXT_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("destination", "i18n-CustomTableHeaders_Destinations", EditorEnum.TEXT_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("vehicleType", "i18n-CustomTableHeaders_VehicleType", EditorEnum.TEXT_EDITOR, false, false, false, false)
                );
                return apiTableMetadata;
            }
            case "objective-function": {
                apiTableMetadata.properties = List.of(
                        new ApiClassMetadata.ApiPropertyMetadata("objectiveFunction", "i18n-CustomTableHeader_ObjectiveFunction", EditorEnum.TEXT_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("objectiveValue", "i18n-CustomTableHeader_ObjectiveValue", EditorEnum.TEXT_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("amountOfRoutes", "i18n-CustomTableHeader_AmountOfRoutes", EditorEnum.TEXT_EDITOR, false, false, false, false),
                        new ApiClassMetadata.ApiPropertyMetadata("secondsSinceTheLastBestSolution", "i18n-CustomTableHeader_SecondsSinceLastSolution", EditorEnum.TEXT_EDITOR, false, false, false, false)
                );
                return apiTableMetadata;
            }
        }
        return apiTableMetadata;
    }

    /**
     * notify progress change to user.
     *
     * @param rc             the runConfiguration
     * @param username       the username
     */
    public void notifyProgressChanged(IExperimentData rc, String tableId, boolean withExperimentType, String username) {
        // Forwards the status change for the given table to the notification service, passing the
        // flag for whether the experiment type is included.
        notificationService.sendExperimentStatusNotificationMessage(rc, tableId, withExperimentType, username);
    }

    /**
     * notify meta update.
     *
     * @param rc             the runConfiguration
     * @param tableId        the tableId
     * @param username       the username
     */
    public void notifyMetaInformationUpdate(IExperimentData rc, String tableId, String username) {
        // Forwards a metadata change for the given table so clients reload its columns.
        notificationService.sendExperimentMetaNotificationMessage(rc, tableId, username);
    }

    /**
     * Get processes information.
     *
     * @return the list
     */
    public List<ApiProcess> getProcesses() {
        // Lists every removal in progress across all scenarios by loading each scenario and
        // checking each of its runs against the removal map.
        ArrayList<ApiProcess> processes = new ArrayList<>();
        for (ScenarioBasic scenarioBasic : scenarioManager.getScenariosBasic()) {
            Scenario scenario = scenarioManager.getScenario(scenarioBasic.getId());
            for (IExperimentRun<?> run: runManager.getResults(scenario)) {
                ApiProcess apiProcess = getActiveProcessFromRunOrNull(run, scenario.getProjectId(), scenario.getScenarioId());
                if (apiProcess != null) {
                    processes.add(apiProcess);
                }
            }
        }
        return processes;
    }

    /**
     * Same scan as getProcesses, limited to the scenarios of one project.
     */
    public List<ApiProcess> getProcessesByProjectId(long projectId) {
        ArrayList<ApiProcess> processes = new ArrayList<>();
        List<Scenario> scenarios = scenarioManager.getScenariosByProjectId(projectId);
        for (Scenario scenario: scenarios) {
            for(IExperimentRun<?> run: runManager.getResults(scenario)) {
                ApiProcess apiProcess = getActiveProcessFromRunOrNull(run, scenario.getProjectId(), scenario.getScenarioId());
                if (apiProcess != null) {
                    processes.add(apiProcess);
                }
            }
        }
        return processes;
    }

    /**
     * Gets active process from run or null.
     *
     * @param run        the run
     * @param projectId  the project id
     * @param scenarioId the scenario id
     * @return the active process from run or null
     */
    private ApiProcess getActiveProcessFromRunOrNull(
            IExperimentRun<?> run,
            Long projectId,
            Long scenarioId
    ) {
        // Runs are keyed by their rc id, the same key removeRunInAsyncThread and isRunRemoving
        // use; only a removal in progress produces a process.
        Long runId = run.getExperimentData().getId();
        boolean isRemoving = isRunRemoving(runId);
        if (isRemoving) {
            // Details can be absent while a task is queued but removeRun has not yet recorded
            // them, or after its finally block removed them; the process is then reported without
            // user or start time.
            IAdministrationProcessInfo details = requireAsyncRemovingInfo(runId);

            ApiProcess.ApiProcessBuilder apiProcessBuilder = ApiProcess
                    .builder()
                    .type(ApiProcessType.RESULT_REMOVING)
                    .state(ApiProcessState.RUNNING)
                    .id(String.valueOf(runId))
                    .scenarioId(scenarioId)
                    .projectId(projectId)
                    .step("REMOVING");

            // The start time is stored as a local date-time and converted with a UTC offset for
            // the API.
            if (details != null) {
                 apiProcessBuilder
                        .username(details.getUsername())
                        .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(details.getCreationDateTime(), ZoneOffset.UTC))
                        .build();
            }
            return apiProcessBuilder.build();
        }
        return null;
    }

    /**
     * check if process can be stopped by user
     *
     * @param step step param in ApiProcess object
     * @return always false
     */
    public Boolean isEnableToStop(String step) {
        // No removal process can be stopped, whatever the step.
        return false;
    }

    /**
     * terminate removing result.
     *
     * @param id the id
     */
    public void terminateRemovingResult(long id) {
        // Marks the id as waiting in the inherited storage, blocks the calling thread for ten
        // seconds, then drops the future from the map without calling cancel, so isRunRemoving
        // reports false afterward. An interrupt during the wait is rethrown as a RuntimeException.
        setWaitingStatus(id);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        asyncRemovingStatus.remove(id);
    }

    /**
     * Adds the async removing info.
     *
     * @param id   the id
     * @param info the info
     */
    private void addAsyncRemovingInfo(Long id, @NotNull IAdministrationProcessInfo info) {
        // Replaces an existing entry for the id, otherwise inserts one; either way the id ends up
        // mapped to the given details.
        if (asyncRemovingInfo.computeIfPresent(id, (k, v) -> info) == null) {
            asyncRemovingInfo.put(id, info);
        }
    }

    /**
     * Delete async removing info.
     *
     * @param id the id
     */
    private void deleteAsyncRemovingInfo(Long id) {
        asyncRemovingInfo.remove(id);
    }

    /**
     * Require async removing info.
     *
     * @param id the id
     * @return the i administration process info
     */
    private IAdministrationProcessInfo requireAsyncRemovingInfo(Long id) {
        // Returns null when no removal is currently recording details for the id.
        return asyncRemovingInfo.getOrDefault(id, null);
    }

    /**
     * does run configuration have errors
     * @param rcId run configuration id
     * @return boolean
     */
    public boolean rcHasErrors(long rcId){
        // A calculation-only CTS rc counts only its own indicators with ERROR severity; every
        // other rc counts any indicator of its scenario, of any severity, as an error.
        final IExperimentData experimentData = experimentManager.getRC(rcId);
        if (experimentData instanceof final CostToServeData ctsData && ctsData.isCalculationOnly()){
            return !validationManager.getRcIndicators(rcId)
                    .stream()
                    .filter(x -> x.getSeverity() == Severity.ERROR)
                    .toList()
                    .isEmpty();
        }
        return !validationManager.getScenarioIndicators(experimentData.getScenarioId()).isEmpty();
    }

}
