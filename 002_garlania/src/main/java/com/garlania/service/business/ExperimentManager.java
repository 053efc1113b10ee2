/*
 * Holds the experiment run configurations (RCs) that each Scenario keeps one per experiment type,
 * and provides the operations on them: look-up and assignment by type, default construction with
 * preset statistics and dashboard pages, reflective deep cloning, and applying parameter changes
 * sent by the API. It also receives network-optimization progress callbacks and keeps per-RC
 * progress, run status, feasibility-check results and notification flags in concurrent maps keyed
 * by RC id, which the status-table methods later page through. Edits to variations are wrapped in
 * undoable commands and run by this manager or by ScenarioManager. Progress and meta-information
 * notifications go to a callback that registerCallBack must install before any notify method is
 * called.
 */
package com.garlania.service.business;

import com.garlania.data.IPersistable;
import com.garlania.data.auth.AccessRule;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentTimeType;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.custom.ICustomExperiment;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.ClusteringMode;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.lmo.ALastMileOptimizationHash;
import com.garlania.data.experiment.lmo.LastMileFirstSolutionStrategy;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.DemandVariationType;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.ProblemDefinitionType;
import com.garlania.data.experiment.no.SearchType;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.variation.IAccessor;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.accessor.CustomTypeParameterAccessor;
import com.garlania.data.experiment.variation.accessor.FieldAccessor;
import com.garlania.data.experiment.variation.accessor.ScenarioAccessor;
import com.garlania.data.experiment.variation.variator.LinkListVariator;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.NumberRangeVariator;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariatorEntry;
import com.garlania.data.experiment.veeroute.VeerouteExperimentData;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.options.CtsResultForCalcPreferences;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Calculator;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.KpiStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.statistics.dashboard.PageType;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.business.experiment.NOProgressDto;
import com.garlania.service.business.experiment.cplex.no.IOptimizationListener;
import com.garlania.service.business.experiment.processor.SaveToDashboardPostprocessor;
import com.garlania.service.business.milk_runs.LastMileOptimizationConstants;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.business.validation.IFeasibleCheckStatus;
import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.repository.rc.ChartRepository;
import com.garlania.service.repository.rc.RCRepository;
import com.garlania.service.repository.rc.RCRepositoryProvider;

import jakarta.persistence.EntityManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so the per-RC maps below are shared by every caller; they are concurrent maps,
 * while the page-name map is only read after construction.
 */
@Component
public class ExperimentManager extends AbstractManager implements IOptimizationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExperimentManager.class);
    /**
     * Full dashboard width in layout columns: charts built with width 6 span a row, and
     * autoRearrange fits three width-2 charts into the same six columns (3 × 2 = 6).
     */
    public static final int dashboardDefaultLayoutColumnCount = 6;

    /**
     * Not field-injected; it is filled together with lastMileOptimizationManager by the setter
     * below, so it stays null until Spring has called that setter.
     */
    private CustomTypeManager customTypeManager;
    @Autowired
    @Lazy
    private PersistableManager persistableManager;
    @Autowired
    private StatisticsManager statisticsManager;
    /**
     * Also injected lazily, so the scenario look-ups used throughout this class resolve
     * ScenarioManager on their first call.
     */
    @Autowired
    @Lazy
    private ScenarioManager scenarioManager;
    @Autowired
    private RunManager runManager;
    @Autowired
    private ChartRepository chartRepository;
    @Autowired
    private ProjectUnitManager projectUnitManager;
    @Autowired
    private RCRepositoryProvider rcRepositoryProvider;
    @Autowired
    private IconManager iconManager;
    @Autowired
    private Environment env;
    /**
     * Used by clone to merge detached persistables in list fields, and handed to the undoable
     * commands for variation edits.
     */
    @Autowired
    private EntityManager entityManager;

    /**
     * Status statistics for the "current-iteration" table, installed by setStatusSettings;
     * getNOStatusesById dereferences it, so it must be set before that table is requested.
     */
    private Settings statusSettings;
    /**
     * Network-optimization progress per RC id, created on the first listener callback for an RC
     * and dropped only by clearStatusAndIterationByRcId.
     */
    private final Map<Long, NOProgressDto> noProgressByRcId = new ConcurrentHashMap<>();
    /**
     * RC ids whose meta-information update has already been sent; while an id is present further
     * notifyMetaInformationUpdate calls do nothing, and the value is only ever true.
     */
    private final Map<Long, Boolean> notificatedVariations = new ConcurrentHashMap<>();

    /**
     * Latest run status per RC id; null ids or values are filtered out before put because
     * ConcurrentHashMap rejects nulls.
     */
    private final ConcurrentHashMap<Long, RunStatusDetails> rcRunStatus = new ConcurrentHashMap<>();
    /**
     * Feasibility-check result per RC id; readers treat a missing entry as
     * IFeasibleCheckStatus.noResult().
     */
    private final ConcurrentHashMap<Long, IFeasibleCheckStatus> mapFeasibilityCheckStatus = new ConcurrentHashMap<>();
    /**
     * Maps a statistics name to the message key of the dashboard page that shows it. Several names
     * share one page: the four CostToServe variants all go to the cost-to-serve page and the three
     * NetOpt distance/demand statistics to the demand-coverage page. A name with no entry gives
     * null, which is then passed to getMessage.
     */
    private final Map<String, String> statisticsNameToDashboardPageName = new HashMap<String, String>() {{
        put("i18n-StatisticsNames_Demand", Messages.DemandDashboardPage);
        put("i18n-StatisticsNames_FlowsDetails", Messages.FlowsDetailsDashboardPage);
        put("i18n-StatisticsNames_MultipleFlowsConstraints", Messages.MultipleFlowsConstraintsDashboardPage);
        put("i18n-StatisticsNames_MultipleStoragesConstraints", Messages.MultipleStoragesConstraintsDashboardPage);
        put("i18n-StatisticsNames_NamedExpressions", Messages.NamedExpressionsDashboardPage);
        put("i18n-StatisticsNames_NetOpt_ProductionCost", Messages.NetOpt_ProductionCostDashboardPage);
        put("i18n-StatisticsNames_NetOpt_ProductionFlows", Messages.NetOpt_ProductionFlowsDashboardPage);
        put("i18n-StatisticsNames_Objective-Members", Messages.ObjectiveMembersDashboardPage);
        put("i18n-StatisticsNames_OverallStats", Messages.OverallStatsDashboardPage);
        put("i18n-StatisticsNames_SitesFix", Messages.SitesFixDashboardPage);
        put("i18n-StatisticsNames_SitesInitial", Messages.SitesInitialDashboardPage);
        put("i18n-StatisticsNames_StorageByProduct", Messages.StorageByProductDashboardPage);
        put("i18n-StatisticsNames_VehicleFlows", Messages.VehiclesDashboardPage);
        put("i18n-StatisticsNames_WorkingSites", Messages.WorkingSitesDashboardPage);
        put("i18n-StatisticsNames_GFANewSites", Messages.GFA_NEW_SITES_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_GFADistanceByDemand", Messages.GFA_DISTANCE_BY_DEMAND_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_GFADemandByDistance", Messages.GFA_DEMAND_BY_DISTANCE_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_GFATotalDemandByDistance", Messages.GFA_TOTAL_DEMAND_BY_DISTANCE_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_CostToServe", Messages.COST_TO_SERVE_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_CostToServeLight", Messages.COST_TO_SERVE_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_CostToServeByProduct", Messages.COST_TO_SERVE_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_CostToServeByDest", Messages.COST_TO_SERVE_DASHBOARD_PAGE);
        put("i18n-StatisticsNames_CostToServeAggregatedValues", Messages.AggregatedValuesDashBoardPage);
        put("i18n-StatisticsNames_NetOpt_DistanceByDemand", Messages.DemandCoverageAnalysisDashBoardPage);
        put("i18n-StatisticsNames_NetOpt_DemandByDistance", Messages.DemandCoverageAnalysisDashBoardPage);
        put("i18n-StatisticsNames_NetOpt_TotalDemandByDistance", Messages.DemandCoverageAnalysisDashBoardPage);
    }};

    private LastMileOptimizationManager lastMileOptimizationManager;

    @Autowired
    public void setLastMileOptimizationManager(@Lazy LastMileOptimizationManager lastMileOptimizationManager,
                                               CustomTypeManager customTypeManager) {
        this.lastMileOptimizationManager = lastMileOptimizationManager;
        this.customTypeManager = customTypeManager;
    }

    public RunStatusDetails getRcRunStatusById(Long rcId) {
        // getOrDefault with a null default behaves like get: returns null when no status was
        // recorded for the id.
        return rcRunStatus.getOrDefault(rcId, null);
    }

    public RunStatusDetails clearRcRunStatusById(Long rcId) {
        // Removes the entry and returns what it held, or null if the RC had no recorded status.
        return rcRunStatus.remove(rcId);
    }

    public void addRcRunStatus(Long id, RunStatusDetails runStatusDetails) {
        // ConcurrentHashMap throws on null keys or values, so incomplete input is ignored instead
        // of stored.
        if (id == null || runStatusDetails == null) {
            return;
        }

        rcRunStatus.put(id, runStatusDetails);
    }

    public IFeasibleCheckStatus clearFeasibleCheckStatusById(Long rcId) {
        return mapFeasibilityCheckStatus.remove(rcId);
    }

    public List<IIndicator<?>> getFeasibleCheckIndicators(Long rcId) {
        // For an RC that was never checked, this returns the indicators of a fresh noResult status
        // rather than null.
        IFeasibleCheckStatus feasibleCheckStatus = mapFeasibilityCheckStatus.getOrDefault(rcId, IFeasibleCheckStatus.noResult());
        return feasibleCheckStatus.getIndicators();
    }

    public IFeasibleCheckStatus getFeasibleCheckStatus(Long rcId) {
        return mapFeasibilityCheckStatus.getOrDefault(rcId, IFeasibleCheckStatus.noResult());
    }

    public void addFeasibleCheckStatus(Long id, IFeasibleCheckStatus status) {
        // Same null guard as addRcRunStatus, for the same ConcurrentHashMap restriction.
        if (id == null || status == null) {
            return;
        }

        mapFeasibilityCheckStatus.put(id, status);
    }

    /**
     * Replaces a recorded check with an "outdated" status that keeps the old indicators, so
     * clients still see them but flagged as stale. Returns false and stores nothing when the RC
     * had no check; the remove and the re-add are two separate map operations.
     */
    public boolean updateFeasibleCheckIndicators(Long rcId) {
        IFeasibleCheckStatus status = clearFeasibleCheckStatusById(rcId);
        if (status != null) {
            addFeasibleCheckStatus(rcId, IFeasibleCheckStatus.outdated(status.getIndicators()));
            return true;
        }

        return false;
    }

    /**
     * Hook called by AbstractManager when a property is set. When a custom experiment's customType
     * changes, its statistics settings are replaced with a new Settings filled from the statistics
     * for the new custom class, or for a null class when the type is cleared. Collect flags and
     * details set on the old settings are lost.
     */
    @Override
    protected void processSet(Object element, String propertyName, Object newValue, List<ICommand> additionalCommands) {
        if (element instanceof CustomExperimentData && propertyName.equals("customType")) {
            CustomExperimentData exp = (CustomExperimentData) element;
            exp.setStatisticsSettings(new Settings());
            if (newValue == null) {
                statisticsManager.getStatistics(exp, null).forEach(s -> exp.getStatisticsSettings().addStatistics(s));
            } else {
                Class<?> cls = ((CustomType<?>) newValue).getCls();
                statisticsManager.getStatistics(exp, (Class<? extends ICustomExperiment>) cls).forEach(s -> exp.getStatisticsSettings().addStatistics(s));
            }
        }
    }


    /**
     * Runs over the temporary scenarios, because getProjectRunConfigurations receives a null
     * project id.
     */
    public List<IExperimentData> getRunConfigurations(boolean includeRuns) {
        return getProjectRunConfigurations(null, includeRuns);
    }

    /**
     * A null project id selects ScenarioManager's temporary scenarios, otherwise that project's
     * scenarios. Each scenario is expanded into one RC per experiment type of its scenario type,
     * plus stored runs when includeRuns is true.
     */
    public List<IExperimentData> getProjectRunConfigurations(@Nullable Long projectId, boolean includeRuns) {
        return Optional.ofNullable(projectId)
                .map(pid -> scenarioManager.getScenariosByProjectId(pid))
                .orElseGet(() -> scenarioManager.getScenariosTemp())
                .stream().flatMap(s -> getRunConfigurations(s, includeRuns).stream())
                .collect(Collectors.toList());
    }

    /**
     * One entry per temporary scenario for a single type; unlike the per-scenario variant below,
     * the includeRuns=false path does not filter out scenarios that hold no configuration of that
     * type.
     */
    public List<IExperimentData> getRunConfigurations(ExperimentType experimentType, boolean includeRuns) {
        Stream<Scenario> stream = scenarioManager.getScenariosTemp().stream();
        if (includeRuns)
            return stream.flatMap(s -> getRunConfigurationsIncludeRuns(s, experimentType).stream())
                    .collect(Collectors.toList());
        else
            return stream.map(s -> getRunConfiguration(s, experimentType)).collect(Collectors.toList());
    }

    /**
     * Same as the previous method, but limited to the scenarios of the given project.
     */
    public List<IExperimentData> getRunConfigurationsByProjectId(ExperimentType experimentType, boolean includeRuns,
                                                                 Long projectId) {
        Stream<Scenario> stream = scenarioManager.getScenariosByProjectId(projectId).stream();
        if (includeRuns)
            return stream.flatMap(s -> getRunConfigurationsIncludeRuns(s, experimentType).stream())
                    .collect(Collectors.toList());
        else
            return stream.map(s -> getRunConfiguration(s, experimentType)).collect(Collectors.toList());
    }


    public List<IExperimentData> getRunConfigurations(Scenario scenario, boolean includeRuns) {
        // Scenario types declare which experiment types they support, so only those RCs are
        // collected; null RCs are filtered out in both branches.
        Stream<ExperimentType> experimentTypes = Stream.of(scenario.getType().getExperimentTypes());
        if (includeRuns)
            return experimentTypes
                    .flatMap(experimentType -> getRunConfigurationsIncludeRuns(scenario, experimentType).stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        else
            return experimentTypes
                    .map(experimentType -> getRunConfiguration(scenario, experimentType))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
    }

    /**
     * The scenario's own RC comes first, followed by the experiment data of every stored run of
     * that type.
     */
    public List<IExperimentData> getRunConfigurationsIncludeRuns(Scenario scenario, ExperimentType experimentType) {
        ArrayList<IExperimentData> result = new ArrayList<>();
        result.add(getRunConfiguration(scenario, experimentType));
        result.addAll(
                runManager.getResults(scenario, experimentType).stream()
                        .map(IExperimentRun::getExperimentData)
                        .collect(Collectors.toList()));
        // ArrayList.remove(Object) drops only the first null, which is the RC slot when the
        // scenario holds no configuration of this type.
        result.remove(null);
        return result;
    }


    /**
     * Reads the scenario field that holds the RC of the given type, which may be null. A type
     * outside this switch throws UnimplementedException, and the getRunConfigurations variants
     * propagate it.
     */
    public IExperimentData getRunConfiguration(Scenario scenario, ExperimentType experimentType) {
        IExperimentData rc;
        switch (experimentType) {
            case COMPARISON:
                rc = scenario.getComparisonRunConfiguration();
                break;
            case CUSTOM:
                rc = scenario.getCustomRunConfiguration();
                break;
            case GFA:
                rc = scenario.getGfaRunConfiguration();
                break;
            case GFA_WITH_ROADS:
                rc = scenario.getGfaWithRoadsRunConfiguration();
                break;
            case NETWORK_OPTIMIZATION:
                rc = scenario.getNoRunConfiguration();
                break;
            case SIMULATION:
                rc = scenario.getSimulationRunConfiguration();
                break;
            case VARIATION:
                rc = scenario.getVariationRunConfiguration();
                break;
            case SAFETY_STOCK:
                rc = scenario.getSafetyStockConfiguration();
                break;
            case VEHICLE_ROUTING_PROBLEM:
                rc = scenario.getVrpTOConfiguration();
                break;
            case CAPACITATED_VEHICLE_ROUTING_PROBLEM:
                rc = scenario.getCvrpTOConfiguration();
                break;
            case RISK_ANALYSIS:
                rc = scenario.getRiskAnalysisRunConfiguration();
                break;
            case LAST_MILE_OPTIMIZATION:
                rc = scenario.getLastMileOptimizationRunConfiguration();
                break;
            case COST_TO_SERVE:
                rc = scenario.getCostToServeRunConfiguration();
                break;
            default:
                throw new ManagerException.UnimplementedException("Unsupported experiment type: " + experimentType);
        }
        return rc;
    }

    public void setRunConfiguration(Long scenarioId, IExperimentData rc) {
        // Loads the scenario by id, then delegates to the Scenario overload.
        setRunConfiguration(scenarioManager.getScenario(scenarioId), rc);
    }

    /**
     * Chooses the scenario setter from rc.getType(), so the concrete class must match the type or
     * the cast throws ClassCastException. A null rc fails at getType, and a type not listed
     * changes nothing.
     */
    public void setRunConfiguration(Scenario scenario, IExperimentData rc) {
        ExperimentType type = rc.getType();
        switch (type) {
            case COMPARISON:
                scenario.setComparisonRunConfiguration(((ComparisonExperimentData) rc));
                break;
            case CUSTOM:
                scenario.setCustomRunConfiguration((CustomExperimentData) rc);
                break;
            case GFA:
                scenario.setGfaRunConfiguration((GFAData) rc);
                break;
            case GFA_WITH_ROADS:
                scenario.setGfaWithRoadsRunConfiguration((GFAWithRoadsData) rc);
                break;
            case NETWORK_OPTIMIZATION:
                scenario.setNoRunConfiguration((NetworkOptimizationData) rc);
                break;
            case SIMULATION:
                scenario.setSimulationRunConfiguration((SimulationData) rc);
                break;
            case VARIATION:
                scenario.setVariationRunConfiguration((VariationExperimentData) rc);
                break;
            case SAFETY_STOCK:
                scenario.setSafetyStockConfiguration((SafetyStockExperimentData) rc);
                break;
            case VEHICLE_ROUTING_PROBLEM:
                scenario.setVrpTOConfiguration((TransportOptimizationExperimentData) rc);
                break;
            case CAPACITATED_VEHICLE_ROUTING_PROBLEM:
                scenario.setCvrpTOConfiguration((CapacitatedTransportOptimizationExperimentData) rc);
                break;
            case RISK_ANALYSIS:
                scenario.setRiskAnalysisRunConfiguration((RiskAnalysisExperimentData) rc);
                break;
            case LAST_MILE_OPTIMIZATION:
                scenario.setLastMileOptimizationRunConfiguration((LastMileOptimizationData) rc);
                break;
            case COST_TO_SERVE:
                scenario.setCostToServeRunConfiguration((CostToServeData) rc);
                break;
        }
    }


    /**
     * Dispatches to the per-type default builders; a type not listed returns null.
     * createDefaultTOVeerouteRunConfiguration is not reached from this switch.
     */
    public IExperimentData createDefaultRC(Scenario scenario, ExperimentType experimentType, LocalizedMessages localizedMessages) {
        switch (experimentType) {
            case COMPARISON:
                return createDefaultComparisonRunConfiguration(scenario, localizedMessages);
            case CUSTOM:
                return createDefaultCustomRunConfiguration(scenario, localizedMessages);
            case GFA:
                return createDefaultGFARunConfiguration(scenario, localizedMessages);
            case GFA_WITH_ROADS:
                return createDefaultGFAWithRoadsRunConfiguration(scenario, localizedMessages);
            case NETWORK_OPTIMIZATION:
                return createDefaultNORunConfiguration(scenario, localizedMessages);
            case SIMULATION:
                return createDefaultSimulationRunConfiguration(scenario, localizedMessages);
            case VARIATION:
                return createDefaultVariationRunConfiguration(scenario, localizedMessages);
            case SAFETY_STOCK:
                return createDefaultSafetyStockRunConfiguration(scenario, localizedMessages);
            case VEHICLE_ROUTING_PROBLEM:
                return createDefaultTORunConfiguration(scenario, localizedMessages);
            case CAPACITATED_VEHICLE_ROUTING_PROBLEM:
                return createDefaultCTORunConfiguration(scenario, localizedMessages);
            case RISK_ANALYSIS:
                return createDefaultRiskAnalysisRunConfiguration(scenario, localizedMessages);
            case LAST_MILE_OPTIMIZATION:
                return createDefaultLastMileOptimizationRunConfiguration(scenario, localizedMessages);
            case COST_TO_SERVE:
                return createDefaultCostToServeConfiguration(scenario, localizedMessages);
        }
        return null;
    }


    /**
     * Risk-analysis default: registers every statistic, keeps collection on only for the names in
     * allStatsName, then builds an events-and-recovery page and one three-chart page per key
     * financial or service statistic.
     */
    private RiskAnalysisExperimentData createDefaultRiskAnalysisRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {

        RiskAnalysisExperimentData data = createExperiment(scenario, RiskAnalysisExperimentData.class);


        // Statistics listed here keep collecting; every other registered statistic has collection
        // switched off in the loop below.
        Set<String> allStatsName = new HashSet<>();

        allStatsName.add("i18n-StatisticsNames_TotalCosts");
        allStatsName.add("i18n-StatisticsNames_Revenue");
        allStatsName.add("i18n-StatisticsNames_EBITDA");
        allStatsName.add("i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer");
        allStatsName.add("i18n-StatisticsNames_DemandReceivedDroppedProducts");
        allStatsName.add("i18n-StatisticsNames_DemandGeneratedDroppedProductsByCustomer");
        allStatsName.add("i18n-StatisticsNames_FulfillmentReceivedProductsOnTime");
        allStatsName.add("i18n-StatisticsNames_CustomerDelayedProducts");

        allStatsName.add("i18n-StatisticsNames_MeanLeadTime");
        allStatsName.add("i18n-StatisticsNames_Max_Lead_Time");
        allStatsName.add("i18n-StatisticsNames_Events_Table");
        allStatsName.add("i18n-StatisticsNames_Recovery_Time");
        allStatsName.add("i18n-StatisticsNames_Total_Time_to_Recover");
        allStatsName.add("i18n-StatisticsNames_BetaServiceLevelMoney");
        allStatsName.add("i18n-StatisticsNames_AlphaServiceLevelOrders");
        allStatsName.add("i18n-StatisticsNames_ELTServiceLevelOrdersQ");
        allStatsName.add("i18n-StatisticsNames_AlphaServiceLevelProducts");
        allStatsName.add("i18n-StatisticsNames_ELTServiceLevelProductsQ");
        allStatsName.add("i18n-StatisticsNames_ELTServiceLevelByRevenue");
        allStatsName.add("i18n-StatisticsNames_ProductsBullwhipEffect");
        allStatsName.add("i18n-StatisticsNames_ITERATION_SEEDS");

        // Initial statistic configurations

        Settings settings = data.getStatisticsSettings();
        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            settings.addStatistics(statistics);
            if (!allStatsName.contains(statistics.getName())) {
                settings.setCollectStatistics(statistics, false);
            }
        }
        // Only visible statistics are configured. Collected ones get as details each of their keys
        // that is a StatisticsKeys enum constant (other key implementations become null and are
        // filtered out); statistics that are not collected get no details.
        for (StatisticsConfiguration sc : settings.getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                if (settings.isCollectable(sc.getStatistics())) {
                    sc.setDetails(Arrays.stream(sc.getStatistics().getStatisticsKeys())
                            .map(sk -> sk instanceof StatisticsKeys ? (StatisticsKeys) sk : null)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet()));
                } else {
                    sc.setDetails(Collections.emptySet());
                }
            }
        }


        // Dashboard

        DashboardPage recoveryPage = data.getDashboardData()
                .addPage(localizedMessages.getMessage(Messages.ExperimentManager_Events_and_Recovery));


        // Looked up globally by name rather than in the RC's settings; a missing statistic makes
        // getName throw, so this statistic must be registered.
        IStatistics eventsTable = statisticsManager.getStatistics("i18n-StatisticsNames_Events_Table");
        // LayoutData takes column, row, width, height, as autoRearrange shows; the events table,
        // recovery table and histogram sit at columns 0, 2 and 4, each two wide, filling one
        // six-column row.
        ChartData eventsChart = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, 2, 1));
        eventsChart.setName(localizedMessages.getMessage(eventsTable.getName()));
        eventsChart.addStatistics(eventsTable);
        recoveryPage.addChart(eventsChart);


        IStatistics recoveryTable = statisticsManager.getStatistics("i18n-StatisticsNames_Recovery_Time");
        ChartData recoveryTableChart = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(2, 0, 2, 1));
        recoveryTableChart.setName(localizedMessages.getMessage(recoveryTable.getName()));
        recoveryTableChart.addStatistics(recoveryTable);
        recoveryPage.addChart(recoveryTableChart);


        IStatistics totalRecoveryTime = statisticsManager.getStatistics("i18n-StatisticsNames_Total_Time_to_Recover");
        ChartData totalRecoveryHistogram = new ChartData(ChartType.HISTORGAM_CHART, new LayoutData(4, 0, 2, 1));
        // The histogram is broken down by product and by replication, unlike the per-statistic
        // charts below, which use replication only.
        List<StatisticsKey> keys = new ArrayList<>();
        keys.add(StatisticsKeys.PRODUCT);
        keys.add(StatisticsKeys.REPLICATION);
        totalRecoveryHistogram.setDetailKeys(keys);
        totalRecoveryHistogram.setName(localizedMessages.getMessage(totalRecoveryTime.getName()));
        totalRecoveryHistogram.addStatistics(totalRecoveryTime);
        recoveryPage.addChart(totalRecoveryHistogram);


        // Eleven statistics, each on its own page named after it, with three width-2 charts in one
        // row: history per replication, histogram, and best/mean/worst.
        for (String name : new String[]{"i18n-StatisticsNames_TotalCosts", "i18n-StatisticsNames_Revenue", "i18n-StatisticsNames_EBITDA",
                "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer", "i18n-StatisticsNames_DemandReceivedDroppedProducts",
                "i18n-StatisticsNames_DemandGeneratedDroppedProductsByCustomer", "i18n-StatisticsNames_FulfillmentReceivedProductsOnTime",
                "i18n-StatisticsNames_CustomerDelayedProducts", "i18n-StatisticsNames_MeanLeadTime", "i18n-StatisticsNames_Max_Lead_Time",
                "i18n-StatisticsNames_ProductsBullwhipEffect"
        }) {

            // Falls back to the statistics template when no statistic is registered under that
            // name, so the page can still be built.
            IStatistics s = statisticsManager.getStatistics(name);
            if (s == null) {
                s = statisticsManager.getTemplate(name);
            }

            DashboardPage page = data.getDashboardData().addPage(localizedMessages.getMessage(s.getName()));


            ChartData line = new ChartData(ChartType.LINE, new LayoutData(0, 0, 2, 1));
            line.setName(localizedMessages.getMessage(Messages.ExperimentManager_History_by_Replication));
            line.addStatistics(s);
            line.addDetailKey(StatisticsKeys.REPLICATION);
            page.addChart(line);


            ChartData hist = new ChartData(ChartType.HISTORGAM_CHART, new LayoutData(2, 0, 2, 1));
            hist.setName(localizedMessages.getMessage(Messages.ExperimentManager_Histogram));
            hist.addStatistics(s);
            hist.addDetailKey(StatisticsKeys.REPLICATION);
            page.addChart(hist);


            ChartData bmw = new ChartData(ChartType.BMWLineChart, new LayoutData(4, 0, 2, 1));
            bmw.setName(localizedMessages.getMessage(Messages.ExperimentManager_Best_Mean_Worst));
            bmw.addStatistics(s);
            bmw.addDetailKey(StatisticsKeys.REPLICATION);
            page.addChart(bmw);
        }


        return data;
    }

    /**
     * Shared base for every default RC: reflective no-arg construction (reflective failures become
     * IllegalArgumentException), the scenario link, full access, and fresh Settings and
     * DashboardData. The callers add statistics and pages to these, so both must exist before any
     * builder continues.
     */
    private <T extends IExperimentData> T createExperiment(Scenario scenario, Class<T> experimentClass) {

        T rc;
        try {
            rc = experimentClass.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        rc.setScenario(scenario);
        rc.setAccessRule(AccessRule.Full);


        // The four statistics units default to the project's default volume, distance, time and
        // currency units.
        rc.setStatisticsSettings(new Settings());
        rc.getStatisticsSettings()
                .setProductUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, scenario.getProjectId()));
        rc.getStatisticsSettings()
                .setDistanceUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, scenario.getProjectId()));
        rc.getStatisticsSettings()
                .setTimeUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, scenario.getProjectId()));
        rc.getStatisticsSettings()
                .setFinancesUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, scenario.getProjectId()));

        rc.setDashboardData(new DashboardData());

        return rc;
    }

    /**
     * Only plain GFA gets the maxDist of 200; the with-roads variant shares the rest of the setup
     * through fillGfaRunConfiguration.
     */
    public GFAData createDefaultGFARunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        GFAData data = createExperiment(scenario, GFAData.class);
        data.setMaxDist(200);
        fillGfaRunConfiguration(scenario, data, localizedMessages);
        return data;
    }

    /**
     * Fills the GFA fields shared by both variants: numeric defaults, the new-site icon,
     * destinations, statistics and dashboard pages.
     */
    private void fillGfaRunConfiguration(Scenario scenario, AGFAData data, final LocalizedMessages localizedMessages) {
        // The three advanced-gfa properties are required: requireNonNull throws
        // NullPointerException if the environment does not define one of them.
        data.setMaxIterations(Objects.requireNonNull(env.getProperty("alx.settings.advanced-gfa.max-iterations", Integer.class)));
        data.setMaxHeatLength(Objects.requireNonNull(env.getProperty("alx.settings.advanced-gfa.max-heat-length", Integer.class)));
        data.setDivider(Objects.requireNonNull(env.getProperty("alx.settings.advanced-gfa.divider", Double.class)));
        data.setStatsDistanceStep(100);
        data.setToSiteTranspCoeff(0.5);
        data.setNewSiteIcon(iconManager.getDefaultIcon(FacilityType.DC, scenario.getProjectId()));
        // Integer division with a floor of 1: 250 customers give 2, and 50 customers give 0, which
        // is raised to 1.
        data.setNSitesConstr(Math.max(scenario.getPersistables(true, CustomerData.class).size() / 100, 1));

        // Destinations start as just the scenario's all-customers group.
        List<IFacilityGroup> destinations = new ArrayList<>();
        destinations.add(scenario.getAllCustomersGroup());
        data.setDestinations(destinations);

        Settings settings = data.getStatisticsSettings();
        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            settings.addStatistics(statistics);
        }

        // Each visible statistic first collects details. KPI statistics that are collectable then
        // get details made by converting each key to the enum constant of the same name; a key
        // name with no such constant makes valueOf throw. All other visible statistics get empty
        // details.
        for (StatisticsConfiguration sc : settings.getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                sc.setCollectingDetails();
                if (settings.isCollectable(sc.getStatistics()) && sc.getStatistics() instanceof KpiStatistics) {
                    sc.setDetails(Arrays.stream(sc.getStatistics().getStatisticsKeys())
                            .map(sk -> StatisticsKeys.valueOf(sk.getName()))
                            .collect(Collectors.toSet()));
                } else {
                    sc.setDetails(Collections.emptySet());
                }
            }
        }


        // Three pages, each with one full-width table for one statistic; each statistic must exist
        // in the settings, or getName on null throws.
        Stream.of("i18n-StatisticsNames_FlowsDetails", "i18n-StatisticsNames_GFANewSites", "i18n-StatisticsNames_GFADistanceByDemand").map(settings::getStatistic).forEach(s -> {
            DashboardPage page = data.getDashboardData().addPage(localizedMessages.getMessage(statisticsNameToDashboardPageName.get(s.getName())));
            ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
            chartData.addStatistics(s);
            chartData.setName(localizedMessages.getMessage(s.getText()));
            page.addChart(chartData);
        });

        // Builds a page with demand-by-distance and total-demand tables side by side (columns 0
        // and 3, width 3 each). Any exception is only logged at debug level. The charts are added
        // last, so a failure after addPage leaves that page in the dashboard with no charts.
        try {
            IStatistics demandByDistance = settings.getStatistic("i18n-StatisticsNames_GFADemandByDistance");
            DashboardPage page = data.getDashboardData().addPage(localizedMessages.getMessage(statisticsNameToDashboardPageName.get(demandByDistance.getText())));
            ChartData demand = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, 3, 1));
            demand.addStatistics(demandByDistance);
            demand.setName(localizedMessages.getMessage(demandByDistance.getText()));

            ChartData totalDemand = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(3, 0, 3, 1));
            IStatistics totalDemandByDistance = settings.getStatistic("i18n-StatisticsNames_GFATotalDemandByDistance");
            totalDemand.addStatistics(totalDemandByDistance);
            totalDemand.setName(localizedMessages.getMessage(statisticsNameToDashboardPageName.get(totalDemandByDistance.getText())));
            page.addChart(demand);
            page.addChart(totalDemand);
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
        }

    }

    /**
     * GFA with roads uses the shared GFA setup without setting maxDist.
     */
    public GFAWithRoadsData createDefaultGFAWithRoadsRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        GFAWithRoadsData data = createExperiment(scenario, GFAWithRoadsData.class);
        fillGfaRunConfiguration(scenario, data, localizedMessages);
        return data;
    }

    /**
     * Network-optimization default: each listed statistic gets its own page with a full-width
     * table, and width-2 copies of all of them plus the demand-coverage tables are laid out on an
     * "All" page and on a separate demand-coverage page.
     */
    public NetworkOptimizationData createDefaultNORunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        NetworkOptimizationData data = createExperiment(scenario, NetworkOptimizationData.class);

        // Registers every statistic, forces the four iteration statistics to collect, and gives
        // visible non-KPI statistics every detail key.
        addStatisticsAndStatisticsConfigurationsToNO(data);

        final DashboardPage allPage = data.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentManager_All));
        // One page per statistic, in this order; each page title comes from
        // statisticsNameToDashboardPageName, so each name here needs an entry there.
        final List<String> statsNamesList = List.of(
                "i18n-StatisticsNames_FlowsDetails",
                "i18n-StatisticsNames_SitesInitial", "i18n-StatisticsNames_SitesFix",
                "i18n-StatisticsNames_WorkingSites",
                "i18n-StatisticsNames_StorageByProduct",
                "i18n-StatisticsNames_NetOpt_ProductionCost", "i18n-StatisticsNames_NetOpt_ProductionFlows",
                "i18n-StatisticsNames_MultipleFlowsConstraints", "i18n-StatisticsNames_MultipleStoragesConstraints",
                "i18n-StatisticsNames_Demand", "i18n-StatisticsNames_VehicleFlows", "i18n-StatisticsNames_NamedExpressions",
                "i18n-StatisticsNames_Objective-Members", "i18n-StatisticsNames_OverallStats");

        // These three statistics get no page of their own; they appear on the demand-coverage page
        // and, via the Demand branch below, on the "All" page.
        final List<String> demandCoverageStatsNamesList = List.of("i18n-StatisticsNames_NetOpt_DemandByDistance",
                "i18n-StatisticsNames_NetOpt_DistanceByDemand",
                "i18n-StatisticsNames_NetOpt_TotalDemandByDistance");

        // Copies collected for the "All" page; autoRearrange later overwrites their layouts, so
        // each is a copy and the per-statistic page keeps its full-width original.
        final List<ChartData> chartCopies = new ArrayList<>(statsNamesList.size());
        final List<ChartData> demandCoverageChartCopies = new ArrayList<>(demandCoverageStatsNamesList.size());

        statsNamesList.stream()
                .map(s -> data.getStatisticsSettings().getStatistic(s))
                .forEach(s -> {
                    // Localized page name, kept so that it can be compared with the Demand page
                    // name below.
                    final String pageName = localizedMessages.getMessage(statisticsNameToDashboardPageName.get(s.getName()));

                    final DashboardPage page = data.getDashboardData().addPage(localizedMessages.getMessage(statisticsNameToDashboardPageName.get(s.getName())));
                    final ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
                    chartData.addStatistics(s);
                    chartData.setName(localizedMessages.getMessage(s.getName()));
                    page.addChart(chartData);
                    chartCopies.add(chartData.copy());

                    // When the Demand page has just been built, the demand-coverage table copies
                    // are appended to chartCopies at once, so on the "All" page they follow the
                    // Demand table directly.
                    if (pageName.equals(localizedMessages.getMessage(Messages.DemandDashboardPage))) {
                        addStatisticsToChartCopies(List.of(chartCopies),
                                demandCoverageStatsNamesList,
                                data,
                                localizedMessages);
                    }

                });

        //------- add demand coverage dashboard page
        addStatisticsToChartCopies(List.of(demandCoverageChartCopies),
                demandCoverageStatsNamesList,
                data,
                localizedMessages);

        // Uses the addPage overload with a position, 11, instead of appending the page at the end.
        final DashboardPage demandCoveragePage = data.getDashboardData().addPage(localizedMessages.getMessage(Messages.DemandCoverageAnalysisDashBoardPage), 11);
        //---------------------------------------------

        autoRearrange(chartCopies, allPage);
        // Both summary pages get the three-per-row grid; a chart's place follows its position in
        // the list.
        autoRearrange(demandCoverageChartCopies, demandCoveragePage);

        return data;
    }

    /**
     * Cost-to-serve default: uses the same statistics setup as network optimization, a
     * cost-to-serve page, per-statistic pages, an "All" page, a demand-coverage page, and the
     * earliest scenario period as start period.
     */
    public CostToServeData createDefaultCostToServeConfiguration(final Scenario scenario, LocalizedMessages localizedMessages) {
        final CostToServeData data = createExperiment(scenario, CostToServeData.class);

        addStatisticsAndStatisticsConfigurationsToNO(data);

        final DashboardPage allPage = data.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentManager_All));
        final List<String> statsNamesList = List.of(
                "i18n-StatisticsNames_CostToServeAggregatedValues",
                "i18n-StatisticsNames_FlowsDetails",
                "i18n-StatisticsNames_StorageByProduct",
                "i18n-StatisticsNames_NetOpt_ProductionFlows",
                "i18n-StatisticsNames_NetOpt_ProductionCost",
                "i18n-StatisticsNames_Demand");

        final List<String> ctsStatsNames = List.of(
                "i18n-StatisticsNames_CostToServe",
                "i18n-StatisticsNames_CostToServeLight",
                "i18n-StatisticsNames_CostToServeByProduct",
                "i18n-StatisticsNames_CostToServeByDest");
        final List<String> demandCoverageStatsNamesList = List.of("i18n-StatisticsNames_NetOpt_DemandByDistance",
                "i18n-StatisticsNames_NetOpt_DistanceByDemand",
                "i18n-StatisticsNames_NetOpt_TotalDemandByDistance");

        final List<ChartData> chartCopies = new ArrayList<>();
        final List<ChartData> ctsChartCopies = new ArrayList<>();
        final List<ChartData> demandCoverageChartCopies = new ArrayList<>();

        // The cost-to-serve page exists before the per-statistic pages are added; its charts are
        // added later by autoRearrange.
        final DashboardPage ctsPage = data.getDashboardData().addPage(localizedMessages.getMessage(Messages.COST_TO_SERVE_DASHBOARD_PAGE));

        // Each cost-to-serve statistic yields one copy for the cost-to-serve page and one for
        // "All", so these tables come first on "All".
        addStatisticsToChartCopies(List.of(ctsChartCopies, chartCopies),
                ctsStatsNames,
                data,
                localizedMessages);

        // Per-statistic pages as in the NO default; the page name is looked up by statistic name,
        // so each listed name needs a map entry.
        statsNamesList.stream()
                .map(s -> data.getStatisticsSettings().getStatistic(s))
                .forEach(s -> {
                    final String dashboardName = statisticsNameToDashboardPageName.get(s.getName());
                    final DashboardPage page = data.getDashboardData().addPage(localizedMessages.getMessage(dashboardName));
                    final ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
                    chartData.addStatistics(s);
                    chartData.setName(localizedMessages.getMessage(s.getName()));
                    page.addChart(chartData);
                    chartCopies.add(chartData.copy());
                });

        //------- add demand coverage dashboard page
        addStatisticsToChartCopies(List.of(chartCopies, demandCoverageChartCopies),
                demandCoverageStatsNamesList,
                data,
                localizedMessages);

        // Unlike the NO default, this demand-coverage page is appended without a position.
        final DashboardPage demandCoveragePage = data.getDashboardData()
                .addPage(localizedMessages.getMessage(Messages.DemandCoverageAnalysisDashBoardPage));

        // The "All" page shows, in order, the cost-to-serve tables, the per-statistic tables, then
        // the demand-coverage tables.
        autoRearrange(chartCopies, allPage);
        autoRearrange(ctsChartCopies, ctsPage);
        autoRearrange(demandCoverageChartCopies, demandCoveragePage);

        // Earliest period by start date; a scenario with no periods leaves the start period null.
        final TimePeriod startPeriod = scenario.getPeriods()
                .stream()
                .min(Comparator.comparing(TimePeriod::getStartDate))
                .orElse(null);
        data.setStartPeriod(startPeriod);

        return data;
    }

    /**
     * For each named statistic present in the RC's settings, builds one width-2 table and adds a
     * separate copy to every target list, so no two pages share a chart instance. Names not found
     * are skipped, and callers reposition the copies with autoRearrange.
     */
    private void addStatisticsToChartCopies(List<List<ChartData>> chartCopiesList,
                                            List<String> statNamesList,
                                            final ExperimentData data,
                                            final LocalizedMessages localizedMessages) {

        statNamesList.stream()
                .map(s -> data.getStatisticsSettings().getStatistic(s))
                .filter(Objects::nonNull)
                .forEach(s -> {
                    final ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, 2, 1));
                    chartData.addStatistics(s);
                    chartData.setName(localizedMessages.getMessage(s.getName()));
                    for (List<ChartData> list : chartCopiesList) {
                        list.add(chartData.copy());
                    }
                });

    }

    /**
     * Simulation default: results go through SaveToDashboardPostprocessor, route precision uses
     * the project's default distance unit, and every statistic is registered with its default
     * collect settings.
     */
    public SimulationData createDefaultSimulationRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        SimulationData data = createExperiment(scenario, SimulationData.class);
        data.setPostProcessorClass(SaveToDashboardPostprocessor.class);
        data.setRoutesPrecisionUnit(
                projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, scenario.getProjectId()));
        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            data.getStatisticsSettings().addStatistics(statistics);
        }

        // A generic Dashboard page comes first, then the profit-and-loss page from
        // createTempDashboard.
        data.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentsView_Dashboard));
        createTempDashboard(data, localizedMessages);
        return data;
    }

    /**
     * Last-mile optimization default: a one-day window from midnight of the scenario start, fixed
     * time limits, and pages for the schedule, orders and an overview grid.
     */
    public LastMileOptimizationData createDefaultLastMileOptimizationRunConfiguration(final Scenario scenario,
                                                                                      LocalizedMessages localizedMessages) {
        final LastMileOptimizationData data = createExperiment(scenario, LastMileOptimizationData.class);

        data.setFirstSolutionStrategy(LastMileOptimizationConstants.getLMODefaultFirstSolutionStrategy());
        data.setUseDeepSearch(false);
        data.setMinimizeAllVehiclesSpan(false);
        data.setTimeTypeStart(ExperimentTimeType.SelectedDates);
        data.setTimeTypeEnd(ExperimentTimeType.SelectedDates);

        // Falls back to the current time when the scenario has no start.
        final LocalDateTime startDateTime = Optional.ofNullable(scenario.getStartDateTime())
                .orElse(LocalDateTime.now());

        // Both ends are truncated to midnight: a start at 14:30 gives 00:00 that day as start and
        // 00:00 the next day as stop.
        data.setStartDate(startDateTime.with(LocalTime.MIN));
        data.setStopDate(startDateTime.plusDays(1).with(LocalTime.MIN));

        final ProjectUnit timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time,
                "i18n-Project-Unit-second",
                scenario.getProjectId());

        final ProjectUnit timeHoursUnit = projectUnitManager.getUnit(MeasurementUnitType.Time,
                "i18n-Project-Unit-hour",
                scenario.getProjectId());

        // Plain numbers read in the unit set beside them: 30 in seconds for calculation time, and
        // 24 in hours for travel and slack time.
        final long oneSec = 1;
        final long oneDay = 24;

        data.setMaxCalculationTimeLimitUnit(timeSecondUnit);
        data.setMaxCalculationTimeLimit(30 * oneSec);

        data.setMaxTravelTimeLimitUnit(timeHoursUnit);
        data.setMaxTravelTimeLimit(oneDay);

        data.setMaxSlackTimeLimitUnit(timeHoursUnit);
        data.setMaxSlackTimeLimit(oneDay);

        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            data.getStatisticsSettings().addStatistics(statistics);
        }

        // Grid units for the overview: a third of the six-column width is 2, and height 1 is used
        // for each row.
        final int oneThirdWidth = 2;
        final int halfHeight = 1;

        DashboardPage shipmentScheduleTablePage = data.getDashboardData()
                .addPage(localizedMessages.getMessage(Messages.LastMileOptimization_DashboardPage_ShipmentScheduleTable));

        addCustomTableChart(
                shipmentScheduleTablePage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_ShipmentScheduleTable),
                "i18n-StatisticsNames_ShipmentsScheduleLMO",
                data,
                new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, halfHeight));

        DashboardPage ordersPage = data.getDashboardData()
                .addPage(localizedMessages.getMessage(Messages.LastMileOptimization_DashboardPage_Orders));
        addCustomTableChart(
                ordersPage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_Orders),
                "i18n-StatisticsNames_Orders",
                data,
                new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, halfHeight));


        // Overview page: row 0 holds statistics, milk runs and shipments at columns 0, 2 and 4;
        // row 1 holds the schedule and orders at columns 0 and 2, leaving column 4 of that row
        // empty.
        final DashboardPage allPage = data.getDashboardData()
                .addPage(localizedMessages.getMessage(Messages.LastMileOptimization_DashboardPage_All));

        addCustomTableChart(
                allPage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_Statistics),
                "i18n-StatisticsNames_LastMileOptimizationStatistics",
                data,
                new LayoutData(0, 0, oneThirdWidth, halfHeight));

        addCustomTableChart(
                allPage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_MilkRuns),
                "i18n-StatisticsNames_MilkRuns",
                data,
                new LayoutData(oneThirdWidth, 0, oneThirdWidth, halfHeight));

        addCustomTableChart(
                allPage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_ShipmentsTable),
                "i18n-StatisticsNames_ShipmentsLMO",
                data,
                new LayoutData(oneThirdWidth * 2, 0, oneThirdWidth, halfHeight));

        addCustomTableChart(
                allPage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_ShipmentScheduleTable),
                "i18n-StatisticsNames_ShipmentsScheduleLMO",
                data,
                new LayoutData(0, halfHeight, oneThirdWidth, halfHeight));

        addCustomTableChart(
                allPage,
                localizedMessages.getMessage(Messages.LastMileOptimization_DashboardChart_Orders),
                "i18n-StatisticsNames_Orders",
                data,
                new LayoutData(oneThirdWidth, halfHeight, oneThirdWidth, halfHeight));

        return data;
    }

    /**
     * The statistic is taken from the RC's own settings, so it must have been registered there
     * first; an unknown name passes null to addStatistics.
     */
    private void addCustomTableChart(@NotNull final DashboardPage page,
                                     @NotNull final String chartName,
                                     @NotNull final String statisticsName,
                                     @NotNull final ExperimentData data,
                                     @NotNull final LayoutData layoutData) {
        ChartData customTableChartData = new ChartData(ChartType.CUSTOM_TABLE, layoutData);
        customTableChartData.setName(chartName);
        customTableChartData.addStatistics(data.getStatisticsSettings().getStatistic(statisticsName));
        page.addChart(customTableChartData);
    }

    /**
     * Adds one profit-and-loss page with a single full-width accumulative table;
     * getStatisticsOrTemplate supplies the template if the statistic is not registered.
     */
    private void createTempDashboard(SimulationData data, LocalizedMessages localizedMessages) {

        DashboardPage pagePnl = data.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentManager_Profit_and_loss));
        ChartData profit = new ChartData(ChartType.TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
        profit.setName(localizedMessages.getMessage(Messages.ExperimentManager_Profit_and_loss));
        profit.addStatistics(statisticsManager.getStatisticsOrTemplate("i18n-StatisticsNames_ProfitAndLossStatement"));
        profit.setAccumulative(true);
        pagePnl.addChart(profit);

    }

    /**
     * Safety-stock default: only four statistics keep collecting, and a charts page at the front
     * shows the inventory-based safety-stock table.
     */
    public SafetyStockExperimentData createDefaultSafetyStockRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        SafetyStockExperimentData data = createExperiment(scenario, SafetyStockExperimentData.class);
        Settings settings = data.getStatisticsSettings();
        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            settings.addStatistics(statistics);
            // Every registered statistic except these four names has collection switched off.
            if (!statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryItems")
                    && !statistics.getName().equals("i18n-StatisticsNames_SafetyStockInventoryBased")
                    && !statistics.getName().equals("i18n-StatisticsNames_DCWithCapacity")
                    && !statistics.getName().equals("i18n-StatisticsNames_ITERATION_SEEDS"))
                settings.setCollectStatistics(statistics, false);
        }

        // Same detail rule as the risk-analysis default: collected visible statistics get their
        // StatisticsKeys keys, uncollected visible ones get none.
        for (StatisticsConfiguration sc : settings.getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                if (settings.isCollectable(sc.getStatistics())) {
                    sc.setDetails(Arrays.stream(sc.getStatistics().getStatisticsKeys())
                            .map(sk -> sk instanceof StatisticsKeys ? (StatisticsKeys) sk : null)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet()));
                } else {
                    sc.setDetails(Collections.emptySet());
                }
            }
        }

        // Must be registered: its getText is used for the chart name below.
        IStatistics ssStats = settings.getStatistic("i18n-StatisticsNames_SafetyStockInventoryBased");
        // Inserted at position 0 and then fetched with get(0), so the table lands on this page
        // only if addPage puts it first.
        data.getDashboardData().addPage(localizedMessages.getMessage(Messages.SafetyStock_DefaultStatsPage), 0).setType(PageType.CHARTS);

        ChartData chartData = new ChartData(ChartType.TABLE);
        chartData.setName(localizedMessages.getMessage(ssStats.getText()));
        chartData.setLayoutData(new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
        chartData.addStatistics(ssStats);
        // The table is broken down by object, product, period and replication.
        chartData.getDetailKeys().add(StatisticsKeys.OBJECT);
        chartData.getDetailKeys().add(StatisticsKeys.PRODUCT);
        chartData.getDetailKeys().add(StatisticsKeys.PERIOD);
        chartData.getDetailKeys().add(StatisticsKeys.REPLICATION);
        data.getDashboardData().getPages().get(0).addChart(chartData);


        // Adds a second, empty Dashboard page after the safety-stock page.
        data.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentsView_Dashboard));

        return data;
    }

    /**
     * Variation default: only TotalCosts and ITERATION_SEEDS collect, visible statistics collect
     * details, and the dashboard starts with one empty page named "Page 1" in the user's locale.
     */
    public VariationExperimentData createDefaultVariationRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        VariationExperimentData data = createExperiment(scenario, VariationExperimentData.class);
        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            data.getStatisticsSettings().addStatistics(statistics);
            if (!statistics.getName().equals("i18n-StatisticsNames_TotalCosts")
                    && !statistics.getName().equals("i18n-StatisticsNames_ITERATION_SEEDS")) {
                data.getStatisticsSettings().setCollectStatistics(statistics, false);
            }
        }
        for (StatisticsConfiguration sc : data.getStatisticsSettings().getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                sc.setCollectingDetails();
            }
        }

        data.getDashboardData().addPage(localizedMessages.getMessage(Messages.StatisticsView_Page) + " 1");
        return data;
    }

    /**
     * Comparison default: a scenario variation that starts with this scenario alone, bound to this
     * RC by a ScenarioAccessor, plus the same statistics setup as the variation default.
     */
    public ComparisonExperimentData createDefaultComparisonRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        ComparisonExperimentData data = createExperiment(scenario, ComparisonExperimentData.class);

        ScenarioVariator variator = new ScenarioVariator();
        variator.addValue(scenario);
        data.setVariation(new Variation<>(new ScenarioAccessor(data), variator));

        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            data.getStatisticsSettings().addStatistics(statistics);
            if (!statistics.getName().equals("i18n-StatisticsNames_TotalCosts")
                    && !statistics.getName().equals("i18n-StatisticsNames_ITERATION_SEEDS")) {
                data.getStatisticsSettings().setCollectStatistics(statistics, false);
            }
        }
        for (StatisticsConfiguration sc : data.getStatisticsSettings().getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                sc.setCollectingDetails();
            }
        }

        data.getDashboardData().addPage(localizedMessages.getMessage(Messages.StatisticsView_Page) + " 1");
        return data;
    }

    /**
     * Custom default: one "Log" page set to CHARTS and every statistic registered for this RC,
     * with no collect flags changed.
     */
    public CustomExperimentData createDefaultCustomRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        CustomExperimentData exp = createExperiment(scenario, CustomExperimentData.class);
        exp.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentManager_Log));
        exp.getDashboardData().getPages().get(0).setType(PageType.CHARTS);

        for (IStatistics statistics : statisticsManager.getStatistics(exp)) {
            exp.getStatisticsSettings().addStatistics(statistics);
        }

        return exp;
    }

    /**
     * Vehicle-routing default: re-applies the default distance and currency units, turns on detail
     * collection for visible statistics, and gives every statistic its own page with a full-width
     * table.
     */
    public TransportOptimizationExperimentData createDefaultTORunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        TransportOptimizationExperimentData exp = createExperiment(scenario, TransportOptimizationExperimentData.class);
        exp.getStatisticsSettings()
                .setDistanceUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, scenario.getProjectId()));
        exp.getStatisticsSettings()
                .setFinancesUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, scenario.getProjectId()));
        for (IStatistics statistics : statisticsManager.getStatistics(exp)) {
            exp.getStatisticsSettings().addStatistics(statistics);
        }
        for (StatisticsConfiguration sc : exp.getStatisticsSettings().getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                sc.setCollectingDetails();
            }
        }

        // Fetches the statistics list again instead of reusing the registered settings; each
        // statistic's text is used as both page and chart name.
        for (IStatistics statistics : statisticsManager.getStatistics(exp)) {
            DashboardPage page = exp.getDashboardData().addPage(localizedMessages.getMessage(statistics.getText()));
            ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
            chartData.addStatistics(statistics);
            chartData.setName(localizedMessages.getMessage(statistics.getText()));
            page.addChart(chartData);
        }

        return exp;
    }

    /**
     * Capacitated variant of the vehicle-routing default, built the same way but with its own RC
     * class.
     */
    public CapacitatedTransportOptimizationExperimentData createDefaultCTORunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        CapacitatedTransportOptimizationExperimentData exp = createExperiment(scenario, CapacitatedTransportOptimizationExperimentData.class);
        exp.getStatisticsSettings()
                .setDistanceUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, scenario.getProjectId()));
        exp.getStatisticsSettings()
                .setFinancesUnit(
                        projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, scenario.getProjectId()));
        for (IStatistics statistics : statisticsManager.getStatistics(exp)) {
            exp.getStatisticsSettings().addStatistics(statistics);
        }
        for (StatisticsConfiguration sc : exp.getStatisticsSettings().getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                sc.setCollectingDetails();
            }
        }

        for (IStatistics statistics : statisticsManager.getStatistics(exp)) {
            DashboardPage page = exp.getDashboardData().addPage(localizedMessages.getMessage(statistics.getText()));
            ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
            chartData.addStatistics(statistics);
            chartData.setName(localizedMessages.getMessage(statistics.getText()));
            page.addChart(chartData);
        }

        return exp;
    }

    /**
     * Routing default with a summary: each statistic gets a full-width page, and width-2 copies of
     * all of them are laid out on an "All" page.
     */
    public VeerouteExperimentData createDefaultTOVeerouteRunConfiguration(Scenario scenario, LocalizedMessages localizedMessages) {
        VeerouteExperimentData exp = createExperiment(scenario, VeerouteExperimentData.class);

        for (IStatistics statistics : statisticsManager.getStatistics(exp)) {
            exp.getStatisticsSettings().addStatistics(statistics);
        }
        for (StatisticsConfiguration sc : exp.getStatisticsSettings().getStatisticsConfigurations()) {
            if (sc.getStatistics().isVisible()) {
                sc.setCollectingDetails();
            }
        }

        final DashboardPage allPage = exp.getDashboardData().addPage(localizedMessages.getMessage(Messages.ExperimentManager_All));

        final List<IStatistics> statisticsList = statisticsManager.getStatistics(exp);
        final List<ChartData> chartCopies = new ArrayList<>(statisticsList.size());
        for (IStatistics statistics : statisticsList) {
            DashboardPage page = exp.getDashboardData().addPage(localizedMessages.getMessage(statistics.getText()));
            ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE, new LayoutData(0, 0, dashboardDefaultLayoutColumnCount, 1));
            chartData.addStatistics(statistics);
            chartData.setName(localizedMessages.getMessage(statistics.getText()));
            page.addChart(chartData);

            chartCopies.add(chartData.copy());
        }

        autoRearrange(chartCopies, allPage);

        return exp;
    }


    /**
     * Localized scenario name and localized short type name joined by a single space.
     */
    public String getRunConfigurationFullName(IExperimentData exp, LocalizedMessages localizedMessages) {
        return localizedMessages.getMessage(exp.getScenario().getName())
                + " "
                + localizedMessages.getMessage(exp.getType().getShortName());
    }

    /**
     * Clones for editing: the scenario, persistables and initial states stay shared, and KPI
     * settings are copied.
     */
    @Transactional
    public <T extends IExperimentData> T clone(T rc) {
        return clone(rc, false);
    }

    /**
     * Delegates with no scenario clone or copy maps, so references stay on the original scenario
     * and detached persistables in list fields are merged into the entity manager.
     */
    @Transactional
    public <T extends IExperimentData> T clone(final T rc, final boolean rcToRun) {
        return clone(rc, null, null, null, rcToRun);
    }

    /**
     * Copies an RC field by field through reflection. The id is skipped so the clone gets its own
     * identity, and null fields keep their constructor default. For each field, the first matching
     * branch decides how the value is copied. When scenarioClone and the copy maps are given,
     * references are redirected to the cloned scenario's copies; rcToRun=true leaves KPI settings
     * and metrics uncopied.
     */
    @Transactional
    public <T extends IExperimentData> T clone(T rc,
                                               Scenario scenarioClone,
                                               Map<IPersistable, IPersistable> persistableCopies,
                                               Map<InitialState, InitialState> initialStateCopies,
                                               boolean rcToRun) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) rc.getClass();
            // Class.newInstance needs an accessible no-arg constructor on the concrete rc class;
            // without one the catch below throws.
            T clone = cls.newInstance();
            for (Field field : ReflectionUtil.getFields(cls)) {
                String fieldName = field.getName();
                Object oldValue = getValue(rc, fieldName);

                if (oldValue != null && !fieldName.equals("id")) {
                    Object newValue = null;
                    // Persistables are kept as they are, or replaced by their copy from the cloned
                    // scenario when scenarioClone is given.
                    if (oldValue instanceof IPersistable) {
                        newValue = processPersistable(scenarioClone, persistableCopies, (IPersistable) oldValue);
                    } else if (oldValue instanceof InitialState) {
                        // With a copy map, the clone gets the mapped initial state; an unmapped
                        // one gives null, which leaves the field at its default.
                        if (initialStateCopies != null) {
                            newValue = initialStateCopies.get(oldValue);
                        } else {
                            newValue = oldValue;
                        }
                    } else if (oldValue instanceof Scenario) {
                        newValue = scenarioClone == null ? oldValue : scenarioClone;
                    } else if (oldValue instanceof Settings) {
                        // Settings are copied, and only the product unit is redirected to its copy
                        // when the unit was copied with the scenario; the other units keep the
                        // original references.
                        newValue = ((Settings) oldValue).copy();
                        if (persistableCopies != null && !persistableCopies.isEmpty()) {
                            MeasurementUnit oldUnit = ((Settings) newValue).getProductUnit();
                            IPersistable newUnit = persistableCopies.get(oldUnit);
                            if (newUnit != null) {
                                ((Settings) newValue).setProductUnit((MeasurementUnit) newUnit);
                            }
                        }
                    } else if (oldValue instanceof DashboardData) {
                        newValue = ((DashboardData) oldValue).copy();
                    } else if (oldValue instanceof Variation) {
                        // Variations are rebuilt so that accessors and variators point at the
                        // clone and the cloned scenario.
                        newValue = cloneVariation(
                                (Variation<?>) oldValue,
                                rc.getScenario(),
                                clone,
                                scenarioClone,
                                persistableCopies);
                    } else if (ReflectionUtil.isClassExtends(field.getType(), List.class)
                            && ReflectionUtil.isGenericClassExtends(field, IPersistable.class)) {
                        // Unlike single persistable fields, list elements use the entity-manager
                        // variant, so without a scenario clone any detached element is replaced by
                        // its merged, managed instance.
                        newValue = ((List<?>) oldValue)
                                .stream()
                                .map(p -> processPersistable(scenarioClone, persistableCopies, entityManager, (IPersistable) p))
                                .collect(Collectors.toList());
                    } else if (ReflectionUtil.isClassExtends(field.getType(), List.class)
                            && ReflectionUtil.isGenericClassExtends(field, Variation.class)) {
                        newValue = ((List<?>) oldValue)
                                .stream()
                                .map(v -> cloneVariation(
                                        (Variation<?>) v,
                                        rc.getScenario(),
                                        clone,
                                        scenarioClone,
                                        persistableCopies))
                                .collect(Collectors.toList());
                    } else if (ReflectionUtil.isClassExtends(field.getType(), List.class)
                            && ReflectionUtil.isGenericClassExtends(field, ALastMileOptimizationHash.class)) {
                        // Hash entries are rebuilt through their builder pointing at the clone;
                        // the cast needs the clone to be a LastMileOptimizationData.
                        newValue = ((List<?>) oldValue).stream()
                                .map(o -> (ALastMileOptimizationHash<?>) o)
                                .map(h -> h.toBuilder().rc((LastMileOptimizationData) clone).build())
                                .toList();
                    } else if (oldValue instanceof CustomType) {
                        // The copied custom type is owned by the clone, and each parameter value
                        // is remapped to the cloned scenario's copies through ScenarioManager.
                        CustomType<?> ct = ((CustomType<?>) oldValue).copy();
                        ct.setOwner(clone);
                        ct.getParameters()
                                .stream().map(p -> (ParameterEntity<Object>) p)
                                .forEach(p -> {
                                    p.setValue(ScenarioManager.replaceParameterValue(clone.getScenario(), persistableCopies, p.getValue()));
                                });
                        newValue = ct;
                    } else if (oldValue instanceof KpiSettings oldKpiSettings) {
                        // KPI settings are copied for edit clones only, with comparison settings
                        // reset; for run clones the null newValue leaves the field at its default.
                        if (!rcToRun) {
                            KpiSettings newKpiSettings = new KpiSettings();
                            newKpiSettings.updateFrom(oldKpiSettings);
                            newKpiSettings.resetCompareSettings();
                            newKpiSettings.setRc(clone);
                            newValue = newKpiSettings;
                        }
                    } else if (ReflectionUtil.isClassExtends(field.getType(), List.class)
                            && ReflectionUtil.isGenericClassExtends(field, KpiMetric.class)) {
                        // KPI metrics follow the same rule: each metric is cloned against the new
                        // RC only when rcToRun is false.
                        if (!rcToRun) {
                            newValue = ((List<?>) oldValue)
                                    .stream()
                                    .map(m -> ((KpiMetric<?>) m).clone((ExperimentData) clone))
                                    .toList();
                        }
                    } else if (ReflectionUtil.isClassExtends(field.getType(), CtsResultForCalcPreferences.class)) {
                        newValue = ((CtsResultForCalcPreferences) oldValue).copyForRc();
                    } else {
                        newValue = cloneSimpleValue(clone, field, oldValue);
                    }

                    // A null result means "keep the default", so branches that produce null never
                    // overwrite the clone's field.
                    if (newValue != null) {
                        PropertyUtil.setPropertyValue(clone, fieldName, newValue);
                    }
                }
            }

            // Runs after every field is set, so the subclass hook sees a fully populated clone.
            clone.postClone(rc, rcToRun, entityManager);
            return clone;
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            throw new ManagerException.InternalException(e);
        }
    }

    /**
     * Without an entity manager and without a scenario clone, the persistable is returned
     * unchanged.
     */
    private static <T extends IPersistable> T processPersistable(Scenario scenarioClone, Map<IPersistable, IPersistable> persistableCopies, T p) {
        return processPersistable(scenarioClone, persistableCopies, null, p);
    }

    /**
     * With a scenario clone, the persistable is swapped for its copy through ScenarioManager.
     * Otherwise, with an entity manager, a managed entity is kept and a detached one is replaced
     * by the managed instance that merge returns; with neither, the object itself is returned.
     */
    private static <T extends IPersistable> T processPersistable(Scenario scenarioClone, Map<IPersistable, IPersistable> persistableCopies, @Nullable EntityManager entityManager, T p) {
        return (T) (scenarioClone == null
                ? Optional.ofNullable(entityManager).map(e -> e.contains(p) ? p : (T) e.merge(p)).orElse(p)
                : ScenarioManager.replacePersistable(scenarioClone, persistableCopies, p));
    }

    /**
     * Builds a new Variation from a cloned accessor and a cloned variator; the raw constructor
     * explains the unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private static <V> Variation<V> cloneVariation(
            Variation<V> variation,
            Scenario scenarioOriginal,
            IExperimentData rc,
            Scenario scenarioClone,
            Map<IPersistable, IPersistable> persistableCopies) {
        return new Variation(
                cloneAccessor(variation.getAccessor(), rc, scenarioClone, persistableCopies),
                cloneVariator(variation.getVariator(), scenarioOriginal, scenarioClone, persistableCopies));
    }

    /**
     * Rebuilds each known variator kind with its values remapped to the cloned scenario; any other
     * kind yields null.
     */
    private static <V> IVariator<V> cloneVariator(
            IVariator<V> variator,
            Scenario scenarioOriginal,
            Scenario scenarioClone,
            Map<IPersistable, IPersistable> persistableCopies) {
        if (variator instanceof LinkListVariator) {
            LinkListVariator clone = new LinkListVariator();
            ((LinkListVariator) variator).getValues()
                    .forEach(p -> clone.addValue(processPersistable(scenarioClone, persistableCopies, (IPersistable) p)));
            return clone;
        } else if (variator instanceof ScenarioVariator) {
            ScenarioVariator clone = new ScenarioVariator();
            // With a scenario clone, the original scenario is removed and its clone appended at
            // the end: [A, B] with A cloned to A' becomes [B, A'].
            List<Scenario> values = new ArrayList<>(((ScenarioVariator) variator).getValues());
            if (scenarioClone != null) {
                values.remove(scenarioOriginal);
                values.add(scenarioClone);
            }
            clone.setValues(values);
            return clone;
        } else if (variator instanceof MultipleLinkListVariator) {
            MultipleLinkListVariator clone = new MultipleLinkListVariator();
            ((MultipleLinkListVariator) variator).getValues()
                    .forEach(p -> clone.addValue(processPersistable(scenarioClone, persistableCopies, (IPersistable) p)));
            // Minimum and maximum values are copied as they are; only the linked persistables are
            // remapped.
            clone.setMinValues(((MultipleLinkListVariator) variator).getMinValues());
            clone.setMaxValues(((MultipleLinkListVariator) variator).getMaxValues());
            return clone;
        } else if (variator instanceof NumberRangeVariator) {
            // Number ranges hold no references, so only min, max and step are copied.
            NumberRangeVariator clone = new NumberRangeVariator();
            clone.setMin(((NumberRangeVariator) variator).getMin());
            clone.setMax(((NumberRangeVariator) variator).getMax());
            clone.setStep(((NumberRangeVariator) variator).getStep());
            return clone;
        } else if (variator instanceof SourcingSplitVariator original) {
            SourcingSplitVariator clone = new SourcingSplitVariator();
            // Each entry keeps its min, max and step, with its source persistable remapped.
            for (SourcingSplitVariatorEntry entry : original.getEntries()) {
                clone.getEntries().add(new SourcingSplitVariatorEntry(processPersistable(
                        scenarioClone, persistableCopies, entry.getSource()),
                        entry.getMin(),
                        entry.getMax(),
                        entry.getStep()));
            }

            return clone;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private static <V> IAccessor<V> cloneAccessor(
            IAccessor<V> accessor,
            IExperimentData rc,
            Scenario scenarioClone,
            Map<IPersistable, IPersistable> persistableCopies) {
        // Field-style accessors keep their field name and get their target object remapped. A
        // scenario accessor is rebound to the cloned RC, which must then be a
        // ComparisonExperimentData. Any other accessor gives null.
        if (accessor instanceof CustomTypeParameterAccessor) {
            return new CustomTypeParameterAccessor(
                    processPersistable(scenarioClone, persistableCopies, (IPersistableMultiCustomizedObject) accessor.getObject()),
                    accessor.getFieldName());
        } else if (accessor instanceof FieldAccessor) {
            return new FieldAccessor(
                    processPersistable(scenarioClone, persistableCopies, (IPersistable) accessor.getObject()),
                    accessor.getFieldName());
        } else if (accessor instanceof ScenarioAccessor) {
            return (IAccessor<V>) new ScenarioAccessor((ComparisonExperimentData) rc);

        }
        return null;
    }

    /**
     * Replaces the scenario's RC of this type with a fresh default; nothing is saved here, and a
     * type for which createDefaultRC returns null makes setRunConfiguration throw.
     */
    public IExperimentData reset(Scenario scenario, ExperimentType type, final LocalizedMessages localizedMessages) {
        IExperimentData newRC = createDefaultRC(scenario, type, localizedMessages);
        setRunConfiguration(scenario, newRC);
        return newRC;
    }

    /**
     * The id alone does not say which table holds the RC, so each experiment type's repository is
     * queried in enum order and the first hit is returned. This costs up to one look-up per type;
     * a miss throws ElementNotFoundException.
     */
    @NotNull
    public IExperimentData getRC(long rcId) {

        RCRepository<?> repository;
        for (ExperimentType t : ExperimentType.values()) {
            repository = rcRepositoryProvider.getRepository(getClassByExperimentType(t));
            Optional<?> rc = repository.findById(rcId);
            if (rc.isPresent()) {
                return (IExperimentData) rc.get();
            }
        }
        throw new ManagerException.ElementNotFoundException(rcId);
    }

    /**
     * Same search as getRC, but returns null when no repository holds the id.
     */
    @Nullable
    public IExperimentData getRCIfPresent(long rcId) {

        RCRepository<?> repository;
        for (ExperimentType t : ExperimentType.values()) {
            repository = rcRepositoryProvider.getRepository(getClassByExperimentType(t));
            Optional<?> rc = repository.findById(rcId);
            if (rc.isPresent()) {
                return (IExperimentData) rc.get();
            }
        }
        return null;
    }


    /**
     * Uses getRC's not-found exception as the answer; other exceptions still propagate.
     */
    public boolean hasRC(long rcId) {
        try {
            getRC(rcId);
            return true;
        } catch (ManagerException.ElementNotFoundException ignored) {
            return false;
        }
    }

    private Class<? extends IExperimentData> getClassByExperimentType(ExperimentType experimentType) {
        return experimentType.getRcClass();
    }

    public ChartData getChart(long id) {
        return chartRepository.findById(id).orElseThrow(() -> new ManagerException.ElementNotFoundException(id));
    }

    /**
     * Sets the changed flag before saving, and picks the repository from the RC's concrete class.
     */
    @Transactional
    public void save(IExperimentData rc) {
        rc.setChanged(true);
        //noinspection unchecked
        ((RCRepository<IExperimentData>) rcRepositoryProvider.getRepository(rc.getClass())).save(rc);
    }

    /**
     * Applies API parameters to an RC one by one. Each value is turned from its API form (usually
     * an id/name object) into an entity value according to the parameter name, then written to the
     * entity property name. A null API value clears the property.
     */
    public void updateExperimentParameters(IExperimentData rc, RunConfigurationDTO runConfigurationDTO) {

        for (RunConfigurationParameterDTO parameter : runConfigurationDTO.getParameters()) {
            String p = parameter.getParameterName();
            String entityPropertyName = parameter.getEntityPropertyName();

            // Identity, type, scenario link and variations cannot be changed through this path;
            // variations have their own undoable methods.
            if (p.equals("status") || p.equals("id") || p.equals("type") || p.equals("scenarioId")
                    || p.equals("variations")) {
                continue;
            }

            Object apiValue;
            try {
                apiValue = parameter.getParameter();
            } catch (Exception e) {
                throw new ManagerException.InternalException(e);
            }

            Object value = null;

            if (apiValue != null) {
                // Processor and custom-type parameters: the ids DEFAULT_PROCESSOR or -1 clear the
                // value; any other id is a class name from which a CustomType is built, given
                // scenario defaults and resolved.
                if (p.equals("preProcessor") || p.equals("postProcessor") || p.equals("customType")) {
                    if ("DEFAULT_PROCESSOR".equals(((ApiIdNameObject) apiValue).id)
                            || "-1".equals(((ApiIdNameObject) apiValue).id)) {
                        value = null;
                    } else {
                        CustomType<?> ct = new CustomType<>(
                                customTypeManager.getClassByName(((ApiIdNameObject) apiValue).id),
                                rc);
                        customTypeManager.setDefaultValues(ct, rc.getScenario());
                        value = customTypeManager.resolveCustomType(ct);
                    }
                } else if (p.equals("distanceUnit") || p.equals("productUnit") || p.equals("financesUnit")
                        || p.equals("timeUnit") || p.equals("maxSlackTimeLimitUnit")
                        || p.equals("maxTravelTimeLimitUnit") || p.equals("maxCalculationTimeLimitUnit")
                        || p.equals("routesPrecisionUnit")) {
                    // Units are loaded by numeric id, so a non-numeric id other than
                    // DEFAULT_PROCESSOR makes Long.valueOf throw NumberFormatException.
                    String id = ((ApiIdNameObject) apiValue).id;
                    if (id == null || id.equals("DEFAULT_PROCESSOR")) {
                        value = null;
                    } else {
                        value = persistableManager.getPersistable(MeasurementUnit.class, Long.valueOf(id));
                    }
                } else if (p.equals("startPeriod") || p.equals("endPeriod")) {
                    String id = ((ApiIdNameObject) apiValue).id;
                    if (id == null || id.equals("DEFAULT_PROCESSOR")) {
                        value = null;
                    } else {
                        value = persistableManager.getPersistable(ATimePeriod.class, Long.valueOf(id));
                    }
                } else if (p.equals("newSiteIcon")) {
                    // The icon id and the seed arrive as plain strings, not id/name objects.
                    value = iconManager.get(Long.parseLong((String) apiValue));
                } else if (p.equals("seed")) {
                    value = Long.valueOf((String) apiValue);
                } else if (p.equals("parallelThreadsNumber")) {
                    value = Integer.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("targetStatName")) {
                    value = ((ApiIdNameObject) apiValue).id;
                } else if (p.equals("demandVariationType")) {
                    // Enum parameters are matched by constant name; an unknown name makes valueOf
                    // throw IllegalArgumentException.
                    value = DemandVariationType.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("searchType")) {
                    value = SearchType.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("useBigM")) {
                    // The useBigM parameter carries a ProblemDefinitionType; the entity property
                    // name decides which field receives it.
                    value = ProblemDefinitionType.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("clusteringMode")) {
                    value = ClusteringMode.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("firstSolutionStrategy")) {
                    value = LastMileFirstSolutionStrategy.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("timeTypeStart") || p.equals("timeTypeEnd")) {
                    value = ExperimentTimeType.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("vehicleTypes")) {
                    // Selected vehicle types are loaded by id; a last-mile RC stores what
                    // getPersistablesNotIn returns for that selection, not the selection itself.
                    List<ApiIdNameObject> list = (List<ApiIdNameObject>) apiValue;

                    List<VehicleType> vehicles = persistableManager.getPersistables(VehicleType.class, list.stream()
                            .map(ApiIdNameObject::getId)
                            .map(Long::valueOf)
                            .toList());
                    if (rc instanceof LastMileOptimizationData roRc) {
                        value = roRc.getPersistablesNotIn(vehicles, VehicleType.class);
                    } else {
                        value = vehicles;
                    }
                } else if (p.equals("sites")) {
                    List<ApiIdNameObject> list = (List<ApiIdNameObject>) apiValue;
                    // Each id is looked up as a site, an all-sites group and a facility group, and
                    // all matches are concatenated.
                    List<Class<? extends IPersistable>> classes = List.of(SiteData.class, AllSitesGroup.class, FacilityGroup.class);
                    List<? extends IPersistable> sites = classes.stream()
                            .flatMap(clazz -> persistableManager.getPersistables(clazz, list.stream()
                                    .map(ApiIdNameObject::getId)
                                    .map(Long::valueOf)
                                    .toList()).stream()
                            )
                            .toList();

                    if (rc instanceof LastMileOptimizationData roRc) {
                        value = roRc.getPersistablesNotIn(sites, classes);
                    } else {
                        value = sites;
                    }
                } else if (p.equals("products")) {
                    // Products follow the same pattern as vehicle types, including the last-mile
                    // getPersistablesNotIn rule.
                    List<ApiIdNameObject> list = (List<ApiIdNameObject>) apiValue;

                    List<AProduct> products = persistableManager.getPersistables(AProduct.class, list.stream()
                            .map(ApiIdNameObject::getId)
                            .map(Long::valueOf)
                            .toList());
                    if (rc instanceof LastMileOptimizationData roRc) {
                        value = roRc.getPersistablesNotIn(products, AProduct.class);
                    } else {
                        value = products;
                    }
                } else if (p.equals("calculationMode")) {
                    value = CalculationMode.valueOf(((ApiIdNameObject) apiValue).id);
                } else if (p.equals("resultForCalc")) {
                    long id = Long.parseLong(((ApiIdNameObject) apiValue).getId());
                    String name = ((ApiIdNameObject) apiValue).getName();
                    value = CtsResultForCalcPreferences.builder().noResultId(id).noResultName(name).isRemoved(false).isRc(false).build();
                    IExperimentRun<?> run = runManager.findRun(ExperimentType.NETWORK_OPTIMIZATION, id);
                    if (run != null) {
                        ((CtsResultForCalcPreferences) value).fillUnits(run.getExperimentData());
                        Long prevId = Optional.ofNullable(((CostToServeData) rc).getResultForCalc())
                                .map(CtsResultForCalcPreferences::getNoResultId)
                                .orElse(null);
                        // prevId is unboxed for the comparison: previous 5 and new 7 clears the
                        // period, while no previous result (null) keeps it.
                        if (prevId != null && prevId != id) {
                            for (RunConfigurationParameterDTO par : runConfigurationDTO.getParameters()) {
                                if (par.getParameterName().equals("resultPeriod")) {
                                    par.setParameter(null);
                                    break;
                                }
                            }
                            ((CostToServeData) rc).setResultPeriod(null);
                        }

                    } else {
                        value = ((CostToServeData) rc).getResultForCalc();
                    }
                } else if (p.equals("resultPeriod")) {
                    value = ((ApiIdNameObject) apiValue).id;
                } else {
                    value = apiValue;
                }
            }

            // These four units belong to the statistics settings, so they are written there
            // instead of on the RC.
            if (p.equals("distanceUnit") || p.equals("productUnit") || p.equals("financesUnit")
                    || p.equals("timeUnit")
            ) {
                PropertyUtil.setPropertyValue(rc.getStatisticsSettings(), entityPropertyName, value);
            } else if (!p.equals("distanceUnitForCtsNoResult") &&
                    !p.equals("financesUnitForCtsNoResult") &&
                    !p.equals("productUnitForCtsNoResult")) {
                PropertyUtil.setPropertyValue(rc, entityPropertyName, value);
            }
        }
    }

    /**
     * Lays charts out three per row, each two columns wide: chart n goes to column (n % 3) * 2 and
     * row n / 3, so the fifth chart (n = 4) lands at column 2, row 1. Existing layouts are
     * overwritten.
     */
    private static void autoRearrange(List<ChartData> charts, DashboardPage targetPage) {
        int chartNum = 0;
        final int width = 2;
        final int height = 1;
        for (ChartData chartCopy : charts) {
            final int startCol = (chartNum % 3) * width;
            final int startRow = (chartNum / 3) * height;
            chartCopy.setLayoutData(new LayoutData(startCol, startRow, width, height));
            targetPage.addChart(chartCopy);
            chartNum++;
        }
    }

    /**
     * Bundles the accessor change and the variator change into one compound command, so a single
     * undo reverts both. Each command is tagged with the RC's project, scenario and id under
     * experiment-settings, and the command is executed by this manager rather than by
     * ScenarioManager.
     */
    public void updateVariationUndoable(Long rcId, Variation<?> variation, IVariator variator, IAccessor accessor, String requestedUsername) {
        CompoundCommand compoundCommand = new CompoundCommand();

        IExperimentData data = getRC(rcId);

        PropertyChangeCommand<? extends Variation<?>, IAccessor> accessorChangeCommand = new PropertyChangeCommand<>(entityManager, variation, "accessor", accessor);
        accessorChangeCommand.addChangeModel(ChangeModel.builder().projectId(data.getProjectId()).scenarioId(data.getScenarioId()).rcId(data.getId()).type("experiment-settings").build());
        compoundCommand.addCommand(accessorChangeCommand);

        PropertyChangeCommand<? extends Variation<?>, IVariator> variationChangeCommand = new PropertyChangeCommand<>(entityManager, variation, "variator", variator);
        variationChangeCommand.addChangeModel(ChangeModel.builder().projectId(data.getProjectId()).scenarioId(data.getScenarioId()).rcId(data.getId()).type("experiment-settings").build());
        compoundCommand.addCommand(variationChangeCommand);

        execute(compoundCommand, requestedUsername);
    }

    /**
     * Removes the variation from the RC's variations through an undoable command executed by
     * ScenarioManager; getRC throws if the RC id is unknown.
     */
    public void deleteVariationUndoable(Long rcId, Variation<?> variation, String requestedUsername){
        IExperimentData data = getRC(rcId);
        RemoveFromCollectionCommand<? extends Variation<?>> command =
                new RemoveFromCollectionCommand<>(entityManager, data, "variations", variation);
        command.addChangeModel(ChangeModel.builder()
                .projectId(data.getProjectId())
                .scenarioId(data.getScenarioId())
                .rcId(data.getId())
                .type("experiment-settings")
                .build());
        scenarioManager.execute(command, requestedUsername);
    }

    /**
     * Adds the variation through an undoable command and returns the id of the element the command
     * reports as added, or -1 if that element has no id; the RC must be a VariationExperimentData
     * or the cast throws.
     */
    @Transactional
    public long addVariationUndoable(Long rcId, Variation<?> variation, String requestedUsername){
        IExperimentData data = getRC(rcId);
        @SuppressWarnings("unchecked")
        VariationExperimentData variationExperimentData = ((VariationExperimentData) data);
        AddToCollectionCommand<? extends Variation<?>> command =
                new AddToCollectionCommand<>(entityManager, variationExperimentData, "variations", variation);
        command.addChangeModel(ChangeModel.builder()
                        .projectId(data.getProjectId())
                        .scenarioId(data.getScenarioId())
                        .rcId(data.getId())
                        .type("experiment-settings")
                        .build());
        scenarioManager.execute(command, requestedUsername);
        Long addedItemId = command.getAdded().getId();

        return addedItemId != null ? addedItemId : -1;
    }

    /**
     * Returns null when the RC is not a variation experiment or has no variation with that id.
     */
    @Transactional(readOnly = true)
    public Variation<?> getVariationByIdAndRc(long variationId, long rcId) {
        if (getRC(rcId) instanceof VariationExperimentData) {
            return ((VariationExperimentData) getRC(rcId)).getVariations().stream()
                    .filter(v -> v.getId().equals(variationId))
                    .findFirst().orElse(null);
        } else {
            return null;
        }
    }

    @Override
    public Settings getSettings() {
        return statusSettings;
    }

    /**
     * Called after each optimization iteration: records the iteration result with the sites open
     * after it, stores the latest sourcing and site-change states, and notifies the iterations-top
     * table only when the progress object says an iteration notification is due.
     */
    @Override
    public void onIterationFinished(
            List<SiteChangeState> siteChangeStates,
            List<SourceDestinationSourcing> sdSourcings,
            Container result,
            long rcId,
            String username) {

        NOProgressDto progress = noProgressByRcId.computeIfAbsent(rcId, o -> new NOProgressDto());
        progress.addIterationsResult(result, getResultSites(rcId, siteChangeStates));
        progress.setSdSourcings(sdSourcings);
        progress.setSiteChangeStates(siteChangeStates);
        if (progress.isEnableToNotifyIteration()) {
            notifyProgressChanged(rcId, "iterations-top", true, username);
        }
    }

    /**
     * Starts from the initially opened sites and suppliers, adds those opened by change states,
     * then drops every facility whose id has a closing state. Example: initially open {1, 2},
     * states open 3 and close 2, result {1, 3}.
     */
    private List<FacilityData<?>> getResultSites(long rcId, List<SiteChangeState> siteChangeStates) {
        final Scenario scenario = getRC(rcId).getScenario();

        Stream<FacilityData<?>> resultSitesStream = StreamUtil.concatStreams(
                scenario.<SiteData>getPersistablesInclParentFilterExcluded(SiteData.class).stream()
                        .filter(SiteData::isInitiallyOpened)
                        .map(s -> (FacilityData<?>) s),
                scenario.<SupplierData>getPersistablesInclParentFilterExcluded(SupplierData.class).stream()
                        .filter(SupplierData::isInitiallyOpened)
                        .map(Function.<FacilityData<?>>identity()));

        if (null != siteChangeStates) {
            resultSitesStream = Stream.of(
                    resultSitesStream,
                    siteChangeStates.stream()
                            .filter(SiteChangeState::isOpen)
                            .filter(s -> s.getFacilityData() instanceof SiteData || s.getFacilityData() instanceof SupplierData)
                            .map(s -> (FacilityData<?>)s.getFacilityData())
            ).flatMap(Function.identity());

            // A facility with a closing state is removed even if it was opened initially or by
            // another state.
            Set<Long> siteIdsToRemove = siteChangeStates.stream()
                    .filter(s -> !s.isOpen())
                    .map(s -> s.getFacilityData().getId())
                    .collect(Collectors.toSet());
            if (!siteIdsToRemove.isEmpty()) {
                resultSitesStream = resultSitesStream.filter(s -> !siteIdsToRemove.contains(s.getId()));
            }
        }

        return resultSitesStream.collect(Collectors.toList());
    }

    /**
     * Called during an iteration: replaces the step result and the site flags with the latest
     * values, and notifies the current-iteration table only when the progress object allows it.
     */
    @Override
    public void onUpdateStatus(boolean[] sites, Container result, long rcId, String username) {
        NOProgressDto progress = noProgressByRcId.computeIfAbsent(rcId, o -> new NOProgressDto());
        progress.setStepsResult(result);
        progress.setSites(sites);
        if (progress.isEnableToNotifyStep()) {
            notifyProgressChanged(rcId, "current-iteration", true, username);
        }
    }

    /**
     * Builds the status tables of a running last-mile optimization: current-solution pages through
     * milk-run rows, objective-function gives one summary row. No result yet, or an unknown table
     * id, gives an empty table.
     */
    public ApiTableData getLMOStatuses(
            LastMileOptimizationRun run,
            int skip,
            int take,
            String tableId,
            Locale locale) {
        ApiTableData apiTableData = new ApiTableData();
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            return apiTableData;
        }

        switch (tableId) {
            case "current-solution": {
                final List<MilkRunTableRow> milkRunRows = lastMileOptimizationManager.getMilkRuns(
                        result.getNodes(),
                        MilkRunTableRow.class,
                        locale);

                // The total is counted before skip and limit, so the client sees the full row
                // count while receiving one page.
                apiTableData.totalEntityCount = milkRunRows.size();
                apiTableData.entityList = milkRunRows.stream()
                        .skip(skip)
                        .limit(take)
                        .map(row -> {
                            final ArrayList<ApiClassData.ApiPropertyData> properties = new ArrayList<>();
                            properties.add(new ApiClassData.ApiPropertyData(
                                    "source",
                                    row.getSourceName(),
                                    EditorEnum.TEXT_EDITOR.name(),
                                    false));
                            properties.add(new ApiClassData.ApiPropertyData(
                                    "destination",
                                    row.getDestinationsCommaSeparatedList(),
                                    EditorEnum.TEXT_EDITOR.name(),
                                    false));
                            properties.add(new ApiClassData.ApiPropertyData(
                                    "vehicleType",
                                    row.getVehicleName(),
                                    EditorEnum.TEXT_EDITOR.name(),
                                    false));
                            return new ApiClassData(tableId, tableId, properties, false);
                        })
                        .toList();
                break;
            }
            case "objective-function": {
                final List<MilkRunTableRow> milkRunRows = lastMileOptimizationManager.getMilkRuns(
                        result.getNodes(),
                        MilkRunTableRow.class,
                        locale);

                // Single summary row: objective label, objective value, route count, and seconds
                // between the result's creation time and now.
                apiTableData.totalEntityCount = 1;
                final Scenario scenario = run.getScenario();
                scenario.initUnitConverter();
                apiTableData.entityList = List.of(new ApiClassData(
                        tableId,
                        tableId,
                        List.of(
                                new ApiClassData.ApiPropertyData(
                                        "objectiveFunction",
                                        run.getExperimentData().isMinimizeAllVehiclesSpan()
                                                ? Messages.LastMileOptimization_Message_MinimizeTotalDriveTimeAndShipmentDuration
                                                : Messages.LastMileOptimization_Message_MinimizeTotalDriveTime,
                                        EditorEnum.TEXT_EDITOR.name(),
                                        false),
                                new ApiClassData.ApiPropertyData(
                                        "objectiveValue",
                                        String.valueOf(result.getObjective()),
                                        EditorEnum.TEXT_EDITOR.name(),
                                        false),
                                new ApiClassData.ApiPropertyData(
                                        "amountOfRoutes",
                                        String.valueOf(milkRunRows.size()),
                                        EditorEnum.TEXT_EDITOR.name(),
                                        false
                                ),
                                new ApiClassData.ApiPropertyData(
                                        "secondsSinceTheLastBestSolution",
                                        String.valueOf(ChronoUnit.SECONDS.between(result.getCreatedDateTime(), LocalDateTime.now())),
                                        EditorEnum.TEXT_EDITOR.name(),
                                        false
                                )
                        ),
                        false));
                break;
            }
        }

        return apiTableData;
    }

    /**
     * Builds the NO status tables from recorded progress; an RC with no progress gets an empty
     * table.
     */
    public ApiTableData getNOStatusesById(long rcId, int skip, int take, String tableId, Locale locale) {
        ApiTableData apiTableData = new ApiTableData();
        NOProgressDto progress = noProgressByRcId.getOrDefault(rcId, null);
        if (progress == null) return apiTableData;

        List<NOProgressDto.Iteration> requestedIterationsList;

        switch (tableId) {
            case "iterations-top":

                apiTableData.entityList = new ArrayList<ApiClassData>();
                // The total is the full iteration count; the rows returned are only the requested
                // page.
                apiTableData.totalEntityCount = progress.getIterationsResult().size();

                requestedIterationsList = new ArrayList<>();

                if (!progress.getIterationsResult().isEmpty()) {
                    // Page bounds are capped at the list size: 7 iterations with skip 5 and take 5
                    // give subList(5, 7). A skip larger than the size makes subList throw.
                    if (progress.getIterationsResult().size() >= take + skip)
                        requestedIterationsList = progress.getIterationsResult().subList(skip, take + skip);
                    else
                        requestedIterationsList = progress.getIterationsResult().subList(skip, progress.getIterationsResult().size());
                }

                for (NOProgressDto.Iteration iteration : requestedIterationsList) {

                    // Each row lists the open sites, plus each of four statistics only when it is
                    // resolved in that iteration's settings, so rows can carry different
                    // properties.
                    Calculator calculator = iteration.getContainer().getCalculator();
                    Settings settings = iteration.getContainer().getSettings();

                    List<ApiClassData.ApiPropertyData> properties = new ArrayList<>();
                    properties.add(new ApiClassData.ApiPropertyData("sites",
                            iteration.getFacilities().stream().map(f -> f.getName()).collect(Collectors.toList()),
                            EditorEnum.TEXT_EDITOR.name(),
                            false));

                    Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_FlowsAmount"))
                            .filter(IStatistics::isResolved)
                            .map(calculator::getItem)
                            .ifPresent(s -> properties.add(new ApiClassData.ApiPropertyData(
                                    "amount",
                                    s.getLastValue(),
                                    EditorEnum.DOUBLE_EDITOR.name(),
                                    false)));

                    Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_LinearCosts"))
                            .filter(IStatistics::isResolved)
                            .map(calculator::getItem)
                            .ifPresent(s ->
                                    properties.add(new ApiClassData.ApiPropertyData(
                                            "costs",
                                            s.getLastValue(),
                                            EditorEnum.DOUBLE_EDITOR.name(),
                                            false)));

                    Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_TotalCostsSum"))
                            .filter(IStatistics::isResolved)
                            .map(calculator::getItem)
                            .ifPresent(s ->
                                    properties.add(new ApiClassData.ApiPropertyData(
                                            "totalcostssum",
                                            s.getLastValue(),
                                            EditorEnum.DOUBLE_EDITOR.name(),
                                            false)));


                    Optional.ofNullable(settings.getStatistic("i18n-StatisticsNames_TotalDemandFulfillmentPct"))
                            .filter(IStatistics::isResolved)
                            .map(calculator::getItem)
                            .ifPresent(s ->
                                    properties.add(new ApiClassData.ApiPropertyData(
                                            "totaldemand",
                                            s.getLastValue(),
                                            EditorEnum.DOUBLE_EDITOR.name(),
                                            false)));


                    apiTableData.entityList.add(new ApiClassData(tableId, tableId, properties, false));
                }
                break;

            // One row with the best objective, gap and time from the latest step result; these
            // items are looked up in statusSettings, so it must be set.
            case "current-iteration":

                apiTableData.entityList = new ArrayList<ApiClassData>();
                if (progress.getStepsResult() != null) {
                    apiTableData.totalEntityCount = 1;
                    ApiClassData apiClassData = new ApiClassData(tableId, tableId,
                            List.of(new ApiClassData.ApiPropertyData("sites",
                                    Messages.StatusOptimizationRun_Current_best,
                                    EditorEnum.TEXT_EDITOR.name(),
                                    false),
                                    new ApiClassData.ApiPropertyData("best",
                                            progress.getStepsResult().getItem(statusSettings.getStatistic(Messages.NOExperiment_Best_objective)).getLastValue(),
                                            EditorEnum.DOUBLE_EDITOR.name(),
                                            false),
                                    new ApiClassData.ApiPropertyData("gap",
                                            progress.getStepsResult().getItem(statusSettings.getStatistic(Messages.NOExperiment_Objective_gap)).getLastValue(),
                                            EditorEnum.DOUBLE_EDITOR.name(),
                                            false),
                                    new ApiClassData.ApiPropertyData("time",
                                            progress.getStepsResult().getItem(statusSettings.getStatistic(Messages.NOExperiment_Time_sec)).getLastValue(),
                                            EditorEnum.DOUBLE_EDITOR.name(),
                                            false)
                            ),
                            false
                    );
                    apiTableData.entityList.add(apiClassData);
                }
                break;


        }

        return apiTableData;
    }

    /**
     * Drops all progress for the RC; the next listener callback starts a new progress object.
     */
    public void clearStatusAndIterationByRcId(long rcId) {
        noProgressByRcId.remove(rcId);
    }

    public void clearNotificatedVariations(long rcId) {
        // Synchronizes on the same map as notifyMetaInformationUpdate, so a clear cannot
        // interleave with a notification in progress.
        synchronized (notificatedVariations) {
            notificatedVariations.remove(rcId);
        }
    }

    public void setStatusSettings(Settings settings) {
        this.statusSettings = settings;
    }

    /**
     * Collects the charts from every page, resets each one's shown state, and saves them all in
     * one saveAll call.
     */
    public void reSetChartShown(IExperimentData rc) {
        ArrayList<ChartData> charts = new ArrayList<>();
        rc.getDashboardData().getPages().forEach(p -> charts.addAll(p.getCharts()));
        charts.forEach(ChartData::reSetShown);
        chartRepository.saveAll(charts);
    }

    /**
     * Null until registerCallBack is called; both notify methods dereference it.
     */
    private ExperimentServiceCallback callback;

    /**
     * Receiver of progress and meta-information updates, given the loaded RC rather than its id.
     */
    public interface ExperimentServiceCallback {
        void notifyProgressChanged(IExperimentData rc, String tableId, boolean withExperimentType, String requestedUsername);
        void notifyMetaInformationUpdate(IExperimentData exp, String tableId, String requestedUsername);
    }

    public void registerCallBack(ExperimentServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends the update at most once per RC until clearNotificatedVariations removes the flag. The
     * callback runs inside computeIfAbsent while the lock is held; if it throws, no entry is
     * recorded, so the next call tries again.
     */
    public void notifyMetaInformationUpdate(long rcId, String tableId, String requestedUsername) {
        synchronized (notificatedVariations) {
            notificatedVariations.computeIfAbsent(rcId, o1 -> {
                callback.notifyMetaInformationUpdate(getRC(rcId), tableId, requestedUsername);
                return true;
            });
        }
    }

    /**
     * Loads the RC through getRC on each call, which searches the repositories by type, and passes
     * it to the callback.
     */
    public void notifyProgressChanged(long rcId, String tableId, boolean withExperimentType, String requestedUsername) {
        callback.notifyProgressChanged(getRC(rcId), tableId, withExperimentType, requestedUsername);
    }

    /**
     * Shared statistics setup for NO and cost-to-serve: registers every statistic and forces
     * collection of the four statistics that getNOStatusesById reads for the iterations-top table.
     * Visible statistics other than KPI statistics get every StatisticsKeys value as details.
     */
    private void addStatisticsAndStatisticsConfigurationsToNO(IExperimentData data) {
        for (IStatistics statistics : statisticsManager.getStatistics(data)) {
            data.getStatisticsSettings().addStatistics(statistics);
        }
        for (StatisticsConfiguration sc : data.getStatisticsSettings().getStatisticsConfigurations()) {
            String statName = sc.getStatistics().getName();

            if (statName.equals("i18n-StatisticsNames_FlowsAmount")
                    || statName.equals("i18n-StatisticsNames_LinearCosts")
                    || statName.equals("i18n-StatisticsNames_TotalCostsSum")
                    || statName.equals("i18n-StatisticsNames_TotalDemandFulfillmentPct"))
                sc.setCollect(true);

            if (sc.getStatistics().isVisible() && !(sc.getStatistics() instanceof KpiStatistics)) {
                sc.setDetails(EnumSet.allOf(StatisticsKeys.class));
            }
        }
    }
}
