/*
 * Manages KPI metrics and dashboard settings for experiment run configurations, which are
 * identified by rc ids. On first access it creates the settings and default metrics. Metric
 * creators, chosen per experiment type, keep the stored metrics in step with run results, and the
 * results are mapped to API models. Reads go through getSettingsInternal: it creates missing
 * settings under a per-rc lock in a separate REQUIRES_NEW transaction and reconciles existing
 * settings through fixKpiSettingsDataInconsistencies. Metric and settings edits are wrapped in
 * commands that CommonManager executes for the requesting user. A second group of methods keeps
 * compare-table preferences on ExperimentData and builds the table that compares several results.
 */
package com.garlania.service.services.kpi;

import static com.garlania.data.kpi.KpiMetricDestinationType.DASHBOARD;
import static com.garlania.data.kpi.KpiMetricDestinationType.RESULT_OPTIONS;
import static com.garlania.data.kpi.KpiMetricDestinationType.RESULT_OPTIONS_COMPARISON;
import static com.garlania.data.kpi.KpiMetricDestinationType.SELECTION;
import static com.garlania.data.kpi.KpiMetricLoadStatus.NOT_LOADED;
import static com.garlania.service.api.mapper.experiment.ConfigureStatisticsMapper.mapValueType;
import static com.garlania.service.business.util.StreamUtil.distinctByKey;
import static com.garlania.service.exception.ManagerException.throwConflictIf;
import static com.garlania.service.exception.ManagerException.throwInternal;
import static com.garlania.service.exception.ManagerException.throwNotFoundIf;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.no.IOptimizationRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.kpi.KpiMetricLoadStatus;
import com.garlania.data.kpi.KpiMetricResultStatus;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricStatus;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeCTS;
import com.garlania.data.kpi.KpiMetricTypeGFA;
import com.garlania.data.kpi.KpiMetricTypeGroup;
import com.garlania.data.kpi.KpiMetricTypeLMO;
import com.garlania.data.kpi.KpiMetricTypeNO;
import com.garlania.data.kpi.KpiMetricTypeNOSum;
import com.garlania.data.kpi.KpiMetricTypeSIM;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.options.ExperimentResultsCompareTablePreferences;
import com.garlania.data.options.ResultOptionsMeasurementUnit;
import com.garlania.data.options.SortModel;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.KpiStatistics;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.kpi.ApiKpiDashboardCompareResult;
import com.garlania.service.api.kpi.ApiKpiDashboardSettings;
import com.garlania.service.api.kpi.ApiKpiMetric;
import com.garlania.service.api.kpi.ApiKpiMetricCompareTable;
import com.garlania.service.api.kpi.ApiKpiMetricIdsRequest;
import com.garlania.service.api.kpi.ApiKpiMetricResult;
import com.garlania.service.api.kpi.ApiKpiOption;
import com.garlania.service.api.kpi.ApiKpiOptionData;
import com.garlania.service.api.kpi.ApiKpiOptionList;
import com.garlania.service.api.kpi.ApiKpiTypesRequest;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.api.result.ApiExperimentResultsCompareTablePreferences;
import com.garlania.service.api.result.ApiSortModel;
import com.garlania.service.api.table.ApiResultCompareRequest;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StatisticsManager;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.kpi.AddKpiMetricCommand;
import com.garlania.service.business.command.kpi.DeleteKpiMetricCommand;
import com.garlania.service.business.command.kpi.KPISettingsChangeCommand;
import com.garlania.service.business.command.kpi.UpdateKpiMetricDestinationCommand;
import com.garlania.service.business.command.kpi.UpdateKpiMetricOrderCommand;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.TransactionUtil;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.kpi.KPIMetricRepository;
import com.garlania.service.repository.kpi.KPISettingsRepository;
import com.garlania.service.services.helpers.KpiMetricWrapper;
import com.garlania.service.services.helpers.KpiServiceHelper;
import com.garlania.service.services.helpers.MeasurementUnitIndex;
import com.garlania.service.services.variation.VariationService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class KPIService {

  /**
   * Preferred leading metric names for each experiment type. Only
   * sortByDefaultKpiOrderKeepingUnmatchedOrder reads this map, when default metrics are created
   * for an rc that has no run yet. A name's position in its list is its sort key. Experiment types
   * without an entry keep their incoming order. Map.ofEntries and List.of build immutable
   * collections, so nothing can be added at runtime.
   */
  private static final Map<ExperimentType, List<String>> DEFAULT_KPI_ORDER_BY_EXPERIMENT_TYPE =
      Map.ofEntries(
          Map.entry(
              ExperimentType.SIMULATION,
              List.of(
                  "i18n-StatisticsNames_CostPerProduct",
                  "i18n-StatisticsNames_EBITDA",
                  "i18n-StatisticsNames_TotalCosts",
                  "i18n-StatisticsNames_Revenue")),
          Map.entry(
              ExperimentType.RISK_ANALYSIS,
              List.of(
                  "i18n-StatisticsNames_AlphaServiceLevelOrders",
                  "i18n-StatisticsNames_AlphaServiceLevelProducts",
                  "i18n-StatisticsNames_BetaServiceLevelMoney",
                  "i18n-StatisticsNames_Total_Time_to_Recover")),
          Map.entry(
              ExperimentType.LAST_MILE_OPTIMIZATION,
              List.of(
                  Messages.KPI_StatisticsName_Objective,
                  Messages.KPI_StatisticsName_TransportationCosts,
                  Messages.KPI_StatisticsName_DriveTime)),
          Map.entry(
              ExperimentType.NETWORK_OPTIMIZATION,
              List.of(
                  Messages.KPI_StatisticsName_Flow,
                  Messages.KPI_StatisticsName_Revenue,
                  Messages.KPI_StatisticsName_Profit,
                  Messages.KPI_StatisticsName_TotalCosts)),
          Map.entry(
              ExperimentType.COST_TO_SERVE,
              List.of(
                  Messages.KPI_StatisticsName_CostToServeTotal,
                  Messages.KPI_StatisticsName_Flow,
                  Messages.KPI_StatisticsName_Revenue,
                  Messages.KPI_StatisticsName_Profit,
                  Messages.KPI_StatisticsName_TotalCosts)),
          Map.entry(
              ExperimentType.GFA,
              List.of(
                  Messages.KPI_StatisticsName_ProductFlows,
                  Messages.KPI_StatisticsName_TotalDistance,
                  Messages.KPI_StatisticsName_TotalFlowCost)),
          Map.entry(
              ExperimentType.GFA_WITH_ROADS,
              List.of(
                  Messages.KPI_StatisticsName_ProductFlows,
                  Messages.KPI_StatisticsName_TotalDistance,
                  Messages.KPI_StatisticsName_TotalFlowCost)));

  private final KPIMetricRepository kpiMetricRepository;
  private final KPISettingsRepository kpiSettingsRepository;
  private final RunManager runManager;
  private final ExperimentManager experimentManager;
  private final ScenarioManager scenarioManager;
  private final VariationService variationService;
  private final IAlxMessageSource messageSource;
  private final KPIServiceSIMMetricCreator kpiServiceSIMMetricCreator;
  private final KPIServiceRiskAnalysisMetricCreator kpiServiceRiskAnalysisMetricCreator;
  private final KPIServiceVariationMetricCreator kpiServiceVariationMetricCreator;
  private final KPIServiceGFAMetricCreator kpiServiceGFAMetricCreator;
  private final KPIServiceNOMetricCreator kpiServiceNOMetricCreator;
  private final KPIServiceLMOMetricCreator kpiServiceLMOMetricCreator;
  private final CommonManager commonManager;
  private final TransactionTemplate transactionTemplate;
  private final KpiMetricToApiMapper kpiMetricToApiMapper;
  private final StatisticsManager statisticsManager;
  /**
   * Holds one lock per rc id, used only while that rc's settings are being created for the first
   * time. releaseSettingsLock unlocks the lock and removes its entry, so the map only holds rc ids
   * whose creation is in progress or has callers waiting.
   */
  private final ConcurrentHashMap<Long, Lock> settingsLockMap = new ConcurrentHashMap<>();
  private final KpiServiceHelper kpiServiceHelper;

  /**
   * Spring splits the comma-separated property and converts each part to an ExperimentType. For
   * types in this set, getMetrics, getMetricsList and the create paths run with the asynchronous
   * flag: syncing is deferred to a background task, and getMetricsLoadStatuses reports pending
   * metrics as LOADING.
   */
  @Value("#{'${alx.settings.kpi.async-load-experiments}'.split(',')}")
  private Set<ExperimentType> asyncExperiments;

  /**
   * Stores the injected collaborators and builds the KpiServiceHelper itself. projectUnitManager
   * and containerStatisticsManager are only handed to that helper and are not kept as fields.
   */
  public KPIService(
      KPIMetricRepository kpiMetricRepository,
      KPISettingsRepository kpiSettingsRepository,
      RunManager runManager,
      ExperimentManager experimentManager,
      ScenarioManager scenarioManager,
      VariationService variationService,
      IAlxMessageSource messageSource,
      KPIServiceSIMMetricCreator kpiServiceSIMMetricCreator,
      KPIServiceRiskAnalysisMetricCreator kpiServiceRiskAnalysisMetricCreator,
      KPIServiceVariationMetricCreator kpiServiceVariationMetricCreator,
      KPIServiceGFAMetricCreator kpiServiceGFAMetricCreator,
      KPIServiceNOMetricCreator kpiServiceNOMetricCreator,
      KPIServiceLMOMetricCreator kpiServiceLMOMetricCreator,
      CommonManager commonManager,
      TransactionTemplate transactionTemplate,
      KpiMetricToApiMapper kpiMetricToApiMapper,
      StatisticsManager statisticsManager,
      ProjectUnitManager projectUnitManager,
      ContainerStatisticsManager containerStatisticsManager) {
    this.kpiMetricRepository = kpiMetricRepository;
    this.kpiSettingsRepository = kpiSettingsRepository;
    this.runManager = runManager;
    this.experimentManager = experimentManager;
    this.scenarioManager = scenarioManager;
    this.variationService = variationService;
    this.messageSource = messageSource;
    this.kpiServiceSIMMetricCreator = kpiServiceSIMMetricCreator;
    this.kpiServiceRiskAnalysisMetricCreator = kpiServiceRiskAnalysisMetricCreator;
    this.kpiServiceVariationMetricCreator = kpiServiceVariationMetricCreator;
    this.kpiServiceGFAMetricCreator = kpiServiceGFAMetricCreator;
    this.kpiServiceNOMetricCreator = kpiServiceNOMetricCreator;
    this.kpiServiceLMOMetricCreator = kpiServiceLMOMetricCreator;
    this.commonManager = commonManager;
    this.transactionTemplate = transactionTemplate;
    this.kpiMetricToApiMapper = kpiMetricToApiMapper;
    this.statisticsManager = statisticsManager;
    this.kpiServiceHelper =
        new KpiServiceHelper(
            runManager,
            scenarioManager,
            projectUnitManager,
            containerStatisticsManager,
            experimentManager,
            messageSource,
            kpiMetricToApiMapper);
  }

  @PostConstruct
  public void init() {
    // Sets REQUIRES_NEW on the injected TransactionTemplate, so the creation block in
    // getSettingsInternal runs in its own transaction and suspends any caller transaction.
    // Settings and default metrics therefore commit or roll back on their own, before the per-rc
    // lock is released by the after-completion hook.
    transactionTemplate.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
  }

  /**
   * Returns the rc ids whose KPI settings name compareRcId as their compare result. The list is
   * empty when no settings point at it.
   */
  @Transactional(readOnly = true)
  public List<Long> findKpiSettingRcIdsComparedWithRcId(@NotNull Long compareRcId) {
    return kpiSettingsRepository.findByCompareResultRcId(compareRcId).stream()
        .map(KpiSettings::getRcId)
        .toList();
  }

  /**
   * Gets the settings (creating them and the default metrics when missing), the rc's stored
   * metrics and their load statuses, and maps them to API metrics with localized names. With a
   * null or empty types set every metric is returned. Otherwise a metric is kept if any of its
   * destinations is in types; for example, types {DASHBOARD} keeps a metric on [SELECTION,
   * DASHBOARD].
   */
  public List<ApiKpiMetric> getMetrics(
      @NotNull Long rcId,
      Set<KpiMetricDestinationType> types,
      String requestedUsername,
      Locale locale) {
    KpiSettings settings = getSettingsInternal(rcId, requestedUsername, locale);
    IExperimentData rc = experimentManager.getRC(rcId);
    Scenario scenario = rc.getScenario();
    ScenarioUnitConverter scenarioUnitConverter =
        initAndGetScenarioUnitConverter(settings, scenario);
    // Decided per experiment type from the async-load property. It selects whether syncMetrics
    // runs inline before the statuses are read, or later on a background task.
    boolean asynchronously = asyncExperiments.contains(rc.getType());
    List<KpiMetric> metrics;
    if (types != null && !types.isEmpty()) {
      metrics =
          kpiMetricRepository.findByRcId(rcId).stream()
              .filter(m -> m.getDestination().stream().anyMatch(types::contains))
              .toList();
    } else {
      metrics = kpiMetricRepository.findByRcId(rcId);
    }
    Map<KpiMetric, KpiMetricLoadStatus> loadStatuses;
    if (asynchronously) {
      // Statuses are read before the sync, so metrics that are still NOT_LOADED, or that need
      // compare values, show as LOADING. The sync itself goes through
      // TransactionUtil.performAfterTransaction to CompletableFuture.runAsync, which uses the
      // common fork-join pool. It works on the same metric entities and settings captured here.
      loadStatuses = getMetricsLoadStatuses(settings, rc, asynchronously, metrics);
      TransactionUtil.performAfterTransaction(
          () ->
              CompletableFuture.runAsync(
                  () ->
                      syncMetrics(
                          rcId,
                          metrics,
                          settings,
                          scenarioUnitConverter,
                          asynchronously,
                          requestedUsername)));
    } else {
      // Syncing first means the statuses read right after reflect the values that were just
      // loaded.
      syncMetrics(
          rcId, metrics, settings, scenarioUnitConverter, asynchronously, requestedUsername);
      loadStatuses = getMetricsLoadStatuses(settings, rc, asynchronously, metrics);
    }
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    // hasRun returns false when no compare result rc is set, so this flag is only true for an
    // existing compare rc that has a run.
    boolean hasCompareRun = hasRun(settings.getCompareResultRcId());

    return kpiMetricToApiMapper.mapKpiMetricsToApiKpiMetric(
        settings,
        metrics,
        rc.getType(),
        localizedMessages::getComplexMessage,
        loadStatuses,
        hasCompareRun);
  }

  /**
   * Works like getMetrics without a destination filter, but always syncs inline whatever the
   * async-load property says, so the returned values and statuses are current. The compare-table
   * methods call it before they check which metrics a result already has.
   */
  public List<ApiKpiMetric> getMetricsSynchronously(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    KpiSettings settings = getSettingsInternal(rcId, requestedUsername, locale);
    IExperimentData rc = experimentManager.getRC(rcId);
    Scenario scenario = rc.getScenario();
    ScenarioUnitConverter scenarioUnitConverter =
        initAndGetScenarioUnitConverter(settings, scenario);
    boolean asynchronously = false;
    List<KpiMetric> metrics;
    metrics = kpiMetricRepository.findByRcId(rcId);

    syncMetrics(rcId, metrics, settings, scenarioUnitConverter, false, requestedUsername);
    Map<KpiMetric, KpiMetricLoadStatus> loadStatuses =
        getMetricsLoadStatuses(settings, rc, false, metrics);
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    boolean hasCompareRun = hasRun(settings.getCompareResultRcId());

    return kpiMetricToApiMapper.mapKpiMetricsToApiKpiMetric(
        settings,
        metrics,
        rc.getType(),
        localizedMessages::getComplexMessage,
        loadStatuses,
        hasCompareRun);
  }

  /**
   * Returns the rc's KpiMetric entities instead of API models. It follows the same
   * inline-or-background rule as getMetrics. For async experiment types the returned list holds
   * the values stored before the background sync runs.
   */
  public List<KpiMetric> getMetricsList(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    KpiSettings settings = getSettingsInternal(rcId, requestedUsername, locale);
    IExperimentData rc = experimentManager.getRC(rcId);
    Scenario scenario = rc.getScenario();
    ScenarioUnitConverter scenarioUnitConverter =
        initAndGetScenarioUnitConverter(settings, scenario);
    boolean asynchronously = asyncExperiments.contains(rc.getType());
    List<KpiMetric> metrics;
    if (asynchronously) {
      metrics = kpiMetricRepository.findByRcId(rcId);
      TransactionUtil.performAfterTransaction(
          () ->
              CompletableFuture.runAsync(
                  () ->
                      syncMetrics(
                          rcId,
                          metrics,
                          settings,
                          scenarioUnitConverter,
                          asynchronously,
                          requestedUsername)));
    } else {
      metrics = kpiMetricRepository.findByRcId(rcId);
      syncMetrics(
          rcId, metrics, settings, scenarioUnitConverter, asynchronously, requestedUsername);
    }

    return metrics;
  }

  @Transactional
  public List<ApiKpiMetricResult> getAllRcMetricsResults(
      @NotNull Long rcId,
      Set<KpiMetricDestinationType> types,
      String requestedUsername,
      Locale locale) {
    // Uses the same destination filter and settings handling as getMetrics, then the mapper
    // reshapes the API metrics into result models.
    List<ApiKpiMetric> apiKpiMetrics = getMetrics(rcId, types, requestedUsername, locale);

    return kpiMetricToApiMapper.mapApiMetricToResultModel(apiKpiMetrics);
  }

  /**
   * Reads the compare-table preferences stored on the rc, and creates and saves defaults the first
   * time. An rc that is not an ExperimentData gets an empty preferences object for its id.
   */
  @Transactional
  public ApiExperimentResultsCompareTablePreferences requireCompareTablePreferences(
      @NotNull Long rcId) {
    IExperimentData rc = experimentManager.getRC(rcId);
    if (rc instanceof ExperimentData experimentData) {
      var preferences =
          Optional.ofNullable(experimentData.getResultsCompareTablePreferences())
              .orElseGet(() -> initCompareTablePreferences(rcId));
      return mapCompareTablePropertiesToApiPreferences(preferences, rc, rcId);
    }
    return ApiExperimentResultsCompareTablePreferences.empty(rcId);
  }

  /**
   * Builds the default preferences. Measurement units come from the experiment settings, and the
   * visible columns are the names of the metrics routed to RESULT_OPTIONS. The names pass through
   * a HashSet, so duplicates collapse and the column order does not follow the metric order. The
   * preferences are saved on the experiment. An rc that is not an ExperimentData gets a new,
   * unsaved object.
   */
  @Transactional
  public ExperimentResultsCompareTablePreferences initCompareTablePreferences(@NotNull Long rcId) {
    IExperimentData rc = experimentManager.getRC(rcId);
    if (rc instanceof ExperimentData experimentData) {
      List<ResultOptionsMeasurementUnit> measurementUnits =
          kpiServiceHelper.getUnitsFromExperimentSettings(experimentData);
      Set<String> metricNames =
          experimentData.getMetrics().stream()
              .filter(metric -> metric.getDestination() != null)
              .filter(metric -> !metric.getDestination().isEmpty())
              .filter(metric -> metric.getDestination().contains(RESULT_OPTIONS))
              .map(KpiMetric::getName)
              .filter(Objects::nonNull)
              .collect(Collectors.toSet());
      var preferences =
          ExperimentResultsCompareTablePreferences.builder()
              .aggregationType(null)
              .visibleResultOptionIds(new ArrayList<>(metricNames))
              .measurementUnits(measurementUnits)
              .build();
      experimentData.setResultsCompareTablePreferences(preferences);
      experimentManager.save(experimentData);
      return preferences;
    }

    return new ExperimentResultsCompareTablePreferences();
  }

  /**
   * Replaces the stored preferences with the request. It then walks every result of the rc's
   * scenario and experiment type and adds any visible column metric that result lacks, with
   * SELECTION as its only destination, so each compared result can supply the values. It returns
   * the stored preferences mapped back to the API shape.
   */
  @Transactional
  public ApiExperimentResultsCompareTablePreferences updateCompareTablePreferences(
      @NotNull Long rcId,
      @NotNull ApiExperimentResultsCompareTablePreferences request,
      String requestedUsername,
      Locale locale) {
    IExperimentData rc = experimentManager.getRC(rcId);
    if (rc instanceof ExperimentData experimentData) {
      ExperimentResultsCompareTablePreferences preferences =
          mapApiPreferencesToCompareTableProperties(request);
      experimentData.setResultsCompareTablePreferences(preferences);
      experimentManager.save(experimentData);
      List<String> visibleCompareMetrics =
          experimentData.getResultsCompareTablePreferences().getVisibleResultOptionIds();

      List<? extends IExperimentRun> results =
          runManager.getResults(rc.getScenario(), rc.getType());

      // Each result is synced inline first, so its id list reflects the metrics it has now. The
      // missing ids go to addMetrics, which resolves them as metric type names; an unknown name
      // makes the call fail.
      for (IExperimentRun result : results) {
        Long reqRcId = result.getExperimentData().getId();
        List<ApiKpiMetric> metricsForResult =
            getMetricsSynchronously(reqRcId, requestedUsername, locale);
        List<String> metricsForResultById =
            metricsForResult.stream().map(ApiKpiMetric::getId).toList();

        List<String> metricsToAdd =
            visibleCompareMetrics.stream().filter(o -> !metricsForResultById.contains(o)).toList();
        if (!metricsToAdd.isEmpty()) {
          ApiKpiTypesRequest kpiTypesRequest =
              ApiKpiTypesRequest.builder()
                  .ids(metricsToAdd)
                  .destinations(List.of(SELECTION))
                  .build();
          addMetrics(kpiTypesRequest, reqRcId, locale, requestedUsername);
        }
      }
    }
    return requireCompareTablePreferences(rcId);
  }

  /**
   * Converts stored preferences to the API shape. Sort models are copied one to one. Measurement
   * units are keyed by unit type and kept only for types that apply to the rc's experiment. A unit
   * still in the scenario's unit index gets its current name and exists=true; otherwise the stored
   * name is kept with exists=false. If two stored units share a type, the later one stays in the
   * map.
   */
  private ApiExperimentResultsCompareTablePreferences mapCompareTablePropertiesToApiPreferences(
      ExperimentResultsCompareTablePreferences preferences, IExperimentData rc, Long rcId) {
    boolean adaptiveCustomWidth = false;
    Scenario scenario = rc.getScenario();
    MeasurementUnitIndex unitIndex = kpiServiceHelper.initUnitsIndex(scenario);

    if (preferences == null) {
      return ApiExperimentResultsCompareTablePreferences.empty(rcId);
    }
    // The measurement unit types that apply to this rc's experiment type; units of any other type
    // are left out of the response.
    List<String> typesByExperiment = KpiServiceHelper.getMeasurementUnitTypes(rc);
    List<ApiSortModel> apiDataOrders = new ArrayList<>();
    List<SortModel> dataOrders = preferences.getDataOrders();
    if (dataOrders != null && !dataOrders.isEmpty()) {

      for (SortModel dataOrder : preferences.getDataOrders()) {
        apiDataOrders.add(new ApiSortModel(dataOrder.getIsDesc(), dataOrder.getProperty()));
      }
    }
    Map<String, ApiExperimentResultsCompareTablePreferences.ApiMeasurementUnit> measurementUnits =
        new HashMap<>();
    if (preferences.getMeasurementUnits() != null) {
      for (ResultOptionsMeasurementUnit unit : preferences.getMeasurementUnits()) {
        String unitId = unit.getId().toString();
        String unitName = unit.getName();
        String unitType = unit.getType();

        boolean unitExists = unitIndex.exists(unit.getId());
        if (unitExists) {
          unitName = KpiServiceUtils.resolveActualUnitName(unit.getId(), unitName, unitIndex);
        }

        if (typesByExperiment.contains(unitType)) {
          measurementUnits.put(
              unit.getType(),
              new ApiExperimentResultsCompareTablePreferences.ApiMeasurementUnit(
                  unitId, unitName, unitExists));
        }
      }
    }

    return ApiExperimentResultsCompareTablePreferences.builder()
        .rcId(rcId)
        .kpiMetricIds(preferences.getVisibleResultOptionIds())
        .aggregationType(null)
        .dataOrders(apiDataOrders)
        .columnOrders(preferences.getColumnOrders())
        .customWidth(
            adaptiveCustomWidth
                ? initCustomWidth(
                    preferences.getCustomWidth(), preferences.getVisibleResultOptionIds())
                : preferences.getCustomWidth())
        .measurementUnits(measurementUnits)
        .build();
  }

  /**
   * Gives each visible option id a width, in list order. An existing custom width is reused;
   * otherwise the width is five per character of the id plus ten. For example, an 8-character id
   * gets 8*5+10=50. The LinkedHashMap keeps the visible order.
   */
  private Map<String, Integer> initCustomWidth(
      Map<String, Integer> customWidth, List<String> visibleResultOptionIds) {
    Map<String, Integer> adaptiveCustomWidths = new LinkedHashMap<>();
    for (String optionId : visibleResultOptionIds) {
      if (customWidth != null && customWidth.containsKey(optionId)) {
        adaptiveCustomWidths.put(optionId, customWidth.get(optionId));
      } else {
        int optionIdLength = optionId.length();
        adaptiveCustomWidths.put(optionId, (optionIdLength * 5) + 10);
      }
    }
    return adaptiveCustomWidths;
  }

  /**
   * Converts API preferences to the stored form. Each entry of the request's unit map becomes a
   * unit: the key is the unit type, and the value's id is parsed with Long.parseLong, so a
   * non-numeric id throws NumberFormatException. Entries with a null value are skipped. When the
   * request has no unit map, no measurement units are set on the new object.
   */
  private ExperimentResultsCompareTablePreferences mapApiPreferencesToCompareTableProperties(
      ApiExperimentResultsCompareTablePreferences apiPreferences) {
    ExperimentResultsCompareTablePreferences preferences =
        new ExperimentResultsCompareTablePreferences();
    List<String> visibleResultOptionIds = apiPreferences.getKpiMetricIds();
    KpiMetricResultType aggregationType = apiPreferences.getAggregationType();
    Map<String, Integer> customWidth = apiPreferences.getCustomWidth();
    List<String> columnOrders = apiPreferences.getColumnOrders();
    List<SortModel> dataOrders = new ArrayList<>();
    if (apiPreferences.getDataOrders() != null) {
      for (ApiSortModel dataOrder : apiPreferences.getDataOrders()) {
        dataOrders.add(new SortModel(dataOrder.getIsDesc(), dataOrder.getProperty()));
      }
    }

    preferences.setAggregationType(aggregationType);
    preferences.setVisibleResultOptionIds(visibleResultOptionIds);
    preferences.setCustomWidth(customWidth);
    preferences.setColumnOrders(columnOrders);
    preferences.setDataOrders(dataOrders);
    if (apiPreferences.getMeasurementUnits() != null) {
      List<ResultOptionsMeasurementUnit> measurementUnits = new ArrayList<>();

      for (var unit : apiPreferences.getMeasurementUnits().entrySet()) {
        if (unit.getValue() != null) {
          Long id = Long.parseLong(unit.getValue().getId());
          String name = unit.getValue().getName();
          String type = unit.getKey();

          measurementUnits.add(new ResultOptionsMeasurementUnit(id, name, type));
        }
      }
      preferences.setMeasurementUnits(measurementUnits);
    }

    return preferences;
  }

  /**
   * Builds the compare table for the requested result rc ids. It loads or initializes the
   * preferences, resolves unit names against the scenario's unit index, gathers one wrapper for
   * each visible metric of each requested result, and lets the helper assemble the table. An rc
   * that is not an ExperimentData produces an empty table.
   */
  @Transactional
  public ApiKpiMetricCompareTable getAllRcCompareResults(
      @NotNull Long rcId,
      @NotNull ApiResultCompareRequest request,
      String requestedUsername,
      Locale locale) {
    IExperimentData rc = experimentManager.getRC(rcId);
    if (rc instanceof ExperimentData experimentData) {
      // Copying the list into a set makes a repeated id count once and gives fast membership
      // checks in collectMetricWrappers.
      Set<Long> resultIdList = new HashSet<>(request.getResultRcIdList());
      var preferences = getOrInitPreferences(experimentData, rcId);

      List<ResultOptionsMeasurementUnit> compareTableUnits =
          Optional.ofNullable(preferences.getMeasurementUnits()).orElseGet(ArrayList::new);
      MeasurementUnitIndex unitIndex = kpiServiceHelper.initUnitsIndex(rc.getScenario());

      KpiServiceUtils.resolveUnitNames(compareTableUnits, unitIndex);

      List<KpiMetricWrapper> kpiMetricWrappers =
          collectMetricWrappers(rc, preferences, resultIdList, requestedUsername, locale);

      return kpiServiceHelper.createMetricsCompareTable(
          rc, compareTableUnits, unitIndex, kpiMetricWrappers, locale);
    }
    return ApiKpiMetricCompareTable.empty();
  }

  // --- Helpers ---

  private ExperimentResultsCompareTablePreferences getOrInitPreferences(
      ExperimentData experimentData, Long rcId) {
    return Optional.ofNullable(experimentData.getResultsCompareTablePreferences())
        .orElseGet(() -> initCompareTablePreferences(rcId));
  }

  /**
   * Walks every result in the rc's scenario, of any experiment type, and keeps only those whose rc
   * id was requested. A requested id with no result in that scenario adds nothing. Wrappers follow
   * the order in which runManager returns the results.
   */
  private List<KpiMetricWrapper> collectMetricWrappers(
      IExperimentData rc,
      ExperimentResultsCompareTablePreferences preferences,
      Set<Long> requestedResultIds,
      String requestedUsername,
      Locale locale) {

    List<String> visibleMetrics = preferences.getVisibleResultOptionIds();
    List<KpiMetricWrapper> wrappers = new ArrayList<>();

    List<? extends IExperimentRun> results = runManager.getResults(rc.getScenario());

    for (IExperimentRun result : results) {
      Long resultId = result.getExperimentData().getId();
      if (!requestedResultIds.contains(resultId)) {
        continue;
      }
      wrappers.addAll(buildResultMetricWrapperList(resultId, visibleMetrics, requestedUsername, locale));
    }

    return wrappers;
  }

  /**
   * Makes sure the result owns every visible metric, then pairs each visible API metric with the
   * KpiMetric entity of the same name. When several entities share a name, the first one listed is
   * used because the merge function keeps the existing entry. A visible API metric with no entity
   * of that name is wrapped with a null entity.
   */
  private List<KpiMetricWrapper> buildResultMetricWrapperList(
      Long resultId, List<String> visibleMetrics, String requestedUsername, Locale locale) {

    List<ApiKpiMetric> apiMetrics =
        ensureMetricsExist(resultId, visibleMetrics, requestedUsername, locale);

    List<KpiMetric> kpiMetrics =
        getFilteredKpiMetrics(resultId, visibleMetrics, requestedUsername, locale);

    // If none of the result's entities is visible, the result contributes no wrappers, even when
    // its API metrics exist.
    if (kpiMetrics.isEmpty()) {
      return Collections.emptyList();
    }

    Map<String, KpiMetric> kpiMetricMap =
            kpiMetrics.stream()
                    .collect(Collectors.toMap(KpiMetric::getName, m -> m, (a, b) -> a));

    List<KpiMetricWrapper> resultMetricWrapperList = new ArrayList<>();
    apiMetrics.stream()
            .filter(api -> visibleMetrics.contains(api.getId()))
            .forEach(
                    api -> {
                      KpiMetric kpi = kpiMetricMap.get(api.getId());
                      resultMetricWrapperList.add(new KpiMetricWrapper(kpi, api, resultId));
                    });

    return resultMetricWrapperList;
  }


  /**
   * Reads the result's metrics inline. If a visible id was missing and had to be added, it reads
   * them again so the returned list includes the new metrics.
   */
  private List<ApiKpiMetric> ensureMetricsExist(
      Long resultId, List<String> visibleMetrics, String requestedUsername, Locale locale) {

    List<ApiKpiMetric> metrics = getMetricsSynchronously(resultId, requestedUsername, locale);

    if (checkAndAddIfMetricNotExists(resultId, metrics, visibleMetrics, requestedUsername, locale)) {
      metrics = getMetricsSynchronously(resultId, requestedUsername, locale);
    }

    return metrics;
  }

  /**
   * Returns the result's entities whose name is one of the visible ids. The underlying
   * getMetricsList may defer the sync to a background task for async experiment types.
   */
  private List<KpiMetric> getFilteredKpiMetrics(
      Long resultId, List<String> visibleMetrics, String requestedUsername, Locale locale) {

    return getMetricsList(resultId, requestedUsername, locale).stream()
            .filter(m -> visibleMetrics.contains(m.getName()))
            .toList();
  }


  /**
   * Adds, with SELECTION as their only destination, the visible ids that metricsForResult lacks,
   * and reports whether anything was added. For example, visible [A, B, C] against existing [A]
   * adds B and C and returns true, while visible [A] returns false and adds nothing.
   */
  private boolean checkAndAddIfMetricNotExists(
          Long reqRcId,
          List<ApiKpiMetric> metricsForResult,
          List<String> visibleCompareMetrics,
          String requestedUsername,
          Locale locale) {

    Set<String> existingMetricIds = metricsForResult.stream()
            .map(ApiKpiMetric::getId)
            .collect(Collectors.toSet());

    List<String> metricsToAdd = visibleCompareMetrics.stream()
            .filter(id -> !existingMetricIds.contains(id))
            .toList();

    if (metricsToAdd.isEmpty()) {
      return false;
    }

    ApiKpiTypesRequest request = ApiKpiTypesRequest.builder()
            .ids(metricsToAdd)
            .destinations(List.of(SELECTION))
            .build();

    addMetrics(request, reqRcId, locale, requestedUsername);
    return true;
  }


  /**
   * Groups the rc's metrics by type and then by iteration id, and builds one result model per type
   * and iteration pair. The model's results map holds the value of each result type, and its id,
   * unit, destinations and status come from the first metric of the pair.
   */
  @Transactional
  public List<ApiKpiMetricResult> getMetricsResults(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    List<ApiKpiMetricResult> models = new ArrayList<>();
    List<List<KpiMetric>> kpiArrayList =
        getMetricsList(rcId, requestedUsername, locale).stream()
            .collect(Collectors.groupingBy(KpiMetric::getType))
            .values()
            .stream()
            .toList();
    for (List<KpiMetric> el : kpiArrayList) {
      List<List<KpiMetric>> byIteration =
          el.stream()
              .collect(Collectors.groupingBy(o -> Objects.requireNonNullElse(o.getIterationId(), "null")))
              .values()
              .stream()
              .toList();

      for (List<KpiMetric> metricIteration : byIteration) {
        KpiMetric element = metricIteration.get(0);
        Map<KpiMetricResultType, Double> typeValuesMap = new HashMap<>();
        // If two metrics of a pair have the same result type, the later value overwrites the
        // earlier one.
        for (KpiMetric iteration : metricIteration) {
          KpiMetricResultType type = iteration.getResultType();
          Double value = iteration.getValue();
          typeValuesMap.put(type, value);
        }
        models.add(
            ApiKpiMetricResult.builder()
                .id(element.getType())
                .resultOptionId(element.getIterationId())
                .kpiMetricId(element.getType())
                .destinations(element.getDestination())
                .results(typeValuesMap)
                .unit(element.getUnit())
                .status(mapKpiLoadStatus(element.getLoadStatus()))
                .build());
      }
    }
    return models;
  }

  /**
   * NOT_LOADED maps to NOT_COLLECTED and LOADED maps to SUCCESS; every other load status maps to
   * LOADING. A null status makes the switch throw NullPointerException.
   */
  private KpiMetricResultStatus mapKpiLoadStatus(KpiMetricLoadStatus metricStatus) {
    KpiMetricResultStatus status =
        switch (metricStatus) {
          case NOT_LOADED -> KpiMetricResultStatus.NOT_COLLECTED;
          case LOADED -> KpiMetricResultStatus.SUCCESS;
          default -> KpiMetricResultStatus.LOADING;
        };
    return status;
  }

  @Transactional
  public List<ApiKpiDashboardCompareResult> getDashboardCompareResults(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    // Covers metrics routed to the dashboard, to result options or to the result-options
    // comparison, and reshapes them into compare models.
    List<ApiKpiMetric> apiKpiMetrics =
        getMetrics(
            rcId,
            Set.of(RESULT_OPTIONS_COMPARISON, DASHBOARD, RESULT_OPTIONS),
            requestedUsername,
            locale);

    return kpiMetricToApiMapper.mapApiMetricToCompareModel(apiKpiMetrics);
  }

  /**
   * Builds a catalogue of all known metrics that does not depend on any rc: statistics from
   * thirteen experiment types plus the GFA, NO, NO-sum and LMO metric types, each with a localized
   * name and value type. In the end every id appears once.
   */
  public List<ApiKpiMetric> getMetricsList(Locale locale) {
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    // A HashSet stores a statistic reported by several experiment types once, as far as
    // IStatistics equality treats the copies as equal.
    Set<IStatistics> statistics = new HashSet<>();
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.GFA));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.NETWORK_OPTIMIZATION));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.GFA_WITH_ROADS));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.SIMULATION));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.VARIATION));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.COMPARISON));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.RISK_ANALYSIS));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.SAFETY_STOCK));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.VEHICLE_ROUTING_PROBLEM));
    statistics.addAll(
        statisticsManager.getStatistics(ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.CUSTOM));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.LAST_MILE_OPTIMIZATION));
    statistics.addAll(statisticsManager.getStatistics(ExperimentType.COST_TO_SERVE));

    Set<ApiKpiMetric> apiKpiMetrics =
        statistics.stream()
            .map(
                iStatistic -> {
                  boolean lessIsBetter = false;
                  // A statistic backed by a KPI metric type takes that type's flag. Any other
                  // statistic is looked up by name in the simulation metric table.
                  if (iStatistic instanceof KpiStatistics kpiStatistics) {
                    lessIsBetter = kpiStatistics.getMetricType().isLessIsBetter();
                  } else {
                    lessIsBetter = KpiMetricTypeSIM.lessIsBetter(iStatistic.getName());
                  }
                  return ApiKpiMetric.builder()
                      .id(iStatistic.getName())
                      .name(localizedMessages.getComplexMessage(iStatistic.getName()))
                      .statisticTypeId(
                          localizedMessages.getComplexMessage(
                              mapValueType(iStatistic.getValueType()).id))
                      .statisticsType(mapValueType(iStatistic.getValueType()))
                      .lessIsBetter(lessIsBetter)
                      .build();
                })
            .collect(Collectors.toSet());
    List<KpiMetricType> metrics = new ArrayList<>();
    metrics.addAll(KpiMetricTypeGFA.getList(null));
    metrics.addAll(KpiMetricTypeNO.getList(null));
    metrics.addAll(KpiMetricTypeNOSum.getList());
    metrics.addAll(KpiMetricTypeLMO.getList(null));
    Set<ApiKpiMetric> result =
        metrics.stream()
            .map(kpiMetric -> toApiKpiMetric(kpiMetric, localizedMessages))
            .collect(Collectors.toSet());
    apiKpiMetrics.addAll(result);

    // When ids collide, the merge function keeps the first entry met. Both sources are hash sets,
    // so which entry that is follows their iteration order.
    return new ArrayList<>(
        apiKpiMetrics.stream()
            .collect(
                Collectors.toMap(ApiKpiMetric::getId, obj -> obj, (existing, replacement) -> existing))
            .values());
  }

  /**
   * Lists the metric types that can be selected for an rc, as paged options. When
   * selectedMetricIds is given, every metric type of the rc is offered, those ids form the ADDED
   * group, and searchText and excluded are not used. Otherwise types already used with an excluded
   * destination are left out, searchText filters on the localized name, and groupBy "ADDED" marks
   * the types whose metrics use any destination in groupParam.
   */
  @Transactional(readOnly = true)
  public ApiKpiOptionList getMetricOptions(
      @NotNull Long rcId,
      String searchText,
      @NotNull List<KpiMetricDestinationType> excluded,
      String groupBy,
      @NotNull List<KpiMetricDestinationType> groupParam,
      Integer skip,
      Integer take,
      List<String> selectedMetricIds,
      String requestedUsername,
      Locale locale) {
    // Creates settings and default metrics if they are missing. That creation runs in its own
    // REQUIRES_NEW transaction, outside this read-only one.
    ensureSettingsAndMetricsExistence(rcId, requestedUsername, locale);
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    List<? extends KpiMetricType> types;
    List<String> added;
    IExperimentData rc = experimentManager.getRC(rcId);
    if (selectedMetricIds != null) {
      types = getMetricTypes(rc, null, null, false);
      added = new ArrayList<>(selectedMetricIds);
    } else {
      List<KpiMetric> existingMetrics =
          kpiMetricRepository.findByRcId(rc.getId()).stream()
              .filter(kpiMetric -> kpiMetric.getDestination() != null)
              .filter(kpiMetric -> !kpiMetric.getDestination().isEmpty())
              .filter(kpiMetric -> !Collections.disjoint(kpiMetric.getDestination(), excluded))
              .toList();
      // Any groupBy other than "ADDED", including null or empty, leaves the ADDED group empty.
      added =
          StringUtilities.isEmpty(groupBy) || !groupBy.equals("ADDED")
              ? new ArrayList<>()
              : kpiMetricRepository.findByRcId(rcId).stream()
                  .filter(kpiMetric -> kpiMetric.getDestination() != null)
                  .filter(kpiMetric -> !kpiMetric.getDestination().isEmpty())
                  .filter(
                      kpiMetric -> {
                        for (KpiMetricDestinationType destination : kpiMetric.getDestination()) {
                          if (groupParam.contains(destination)) {
                            return true;
                          }
                        }
                        return false;
                      })
                  .map(KpiMetric::getType)
                  .distinct()
                  .toList();
      types =
          getMetricTypes(
                  rc,
                  null,
                  existingMetrics.stream().map(KpiMetric::getType).collect(Collectors.toSet()),
                  true)
              .stream()
              .filter(
                  t ->
                      Optional.ofNullable(searchText)
                          .map(
                              st ->
                                  StringUtils.containsIgnoreCase(
                                      localizedMessages.getComplexMessage(t.getName()), searchText))
                          .orElse(true))
              .toList();
    }

    // Groups are sent only when the offered types span more than one group. With a single group,
    // every option's group is null.
    boolean shouldSendGroup = types.stream().map(KpiMetricType::getGroup).distinct().count() > 1;

    // skip and take page the types in the order getMetricTypes returned them, and the sort below
    // orders only that page. The total in the result is the size of the whole filtered list.
    var typesStream = types.stream();
    if (null != skip) {
      typesStream = typesStream.skip(skip);
    }
    if (null != take) {
      typesStream = typesStream.limit(take);
    }
    return new ApiKpiOptionList(
        typesStream
            .map(
                t ->
                    ApiKpiOption.builder()
                        .id(t.getName())
                        .name(localizedMessages.getComplexMessage(t.getName()))
                        .group(
                            shouldSendGroup
                                ? (added.contains(t.getName()) ? KpiMetricTypeGroup.ADDED : t.getGroup())
                                : null)
                        .data(ApiKpiOptionData.builder().typeId(t.getValueType().name()).build())
                        .build())
            .sorted(
                (o1, o2) -> {
                  // Orders options by group ordinal when both have a group, then by value type id,
                  // then by localized name. StringUtils.compare puts null before any non-null
                  // value.
                  int compareResult = 0;
                  if (null != o1.getGroup() && null != o2.getGroup()) {
                    compareResult = Integer.compare(o1.getGroup().ordinal(), o2.getGroup().ordinal());
                  }
                  if (0 != compareResult) {
                    return compareResult;
                  }
                  compareResult = StringUtils.compare(o1.getData().getTypeId(), o2.getData().getTypeId());
                  if (0 != compareResult) {
                    return compareResult;
                  }
                  return StringUtils.compare(o1.getName(), o2.getName());
                })
            .toList(),
        types.size());
  }

  /**
   * Applies the removed ids and the added ids as one compound command, with the deletion part
   * first. Both parts use the request's destinations. A part is skipped when its id list is null
   * or empty, and nothing is executed when both are.
   */
  @Transactional
  public void computeAddDeleteUpdate(
      @NotNull Long rcId,
      @NotNull ApiKpiTypesRequest request,
      Locale locale,
      @NotNull String requestedUsername) {

    CompoundCommand compoundCommand = new CompoundCommand();
    List<String> toDelete =
        request.getRemovedIds() != null ? request.getRemovedIds() : new ArrayList<>();
    List<String> toAdd = request.getAddedIds() != null ? request.getAddedIds() : new ArrayList<>();
    if (!toDelete.isEmpty()) {
      ApiKpiTypesRequest removeRequest = new ApiKpiTypesRequest();
      removeRequest.setDestinations(request.getDestinations());
      removeRequest.setIds(toDelete);
      compoundCommand.addCommand(
          createDeleteOrUpdateCommand(rcId, removeRequest, requestedUsername));
    }
    if (!toAdd.isEmpty()) {
      ApiKpiTypesRequest addRequest = new ApiKpiTypesRequest();
      addRequest.setDestinations(request.getDestinations());
      addRequest.setIds(toAdd);
      compoundCommand.addCommand(
          createAddOrUpdateMetricCommand(addRequest, rcId, locale, requestedUsername));
    }

    if (!compoundCommand.isEmpty()) {
      this.commonManager.execute(compoundCommand, requestedUsername);
    }
  }

  /**
   * Builds the delete-or-update command for the requested types and destinations, and executes it
   * only when it holds at least one sub-command.
   */
  @Transactional
  public void deleteOrUpdateMetrics(
      @NotNull Long rcId, @NotNull ApiKpiTypesRequest request, @NotNull String requestedUsername) {
    CompoundCommand deleteOrUpdateCommand =
        createDeleteOrUpdateCommand(rcId, request, requestedUsername);

    if (!deleteOrUpdateCommand.isEmpty()) {
      commonManager.execute(deleteOrUpdateCommand, requestedUsername);
    }
  }

  /**
   * Takes the metric types that KpiMetricType.getListByRc returns for the rc's experiment and maps
   * them to API metrics, with one entry per id.
   */
  @Transactional(readOnly = true)
  public List<ApiKpiMetric> getResultBasedMetricsList(
      @NotNull Long rcId, @NotNull Locale locale) {
    IExperimentData rc = experimentManager.getRC(rcId);
    List<? extends KpiMetricType> metricTypes = KpiMetricType.getListByRc(rc);
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    Set<ApiKpiMetric> apiKpiMetrics =
        metricTypes.stream()
            .map(kpiMetric -> toApiKpiMetric(kpiMetric, localizedMessages))
            .collect(Collectors.toSet());

    return new ArrayList<>(
        apiKpiMetrics.stream()
            .collect(
                Collectors.toMap(ApiKpiMetric::getId, obj -> obj, (existing, replacement) -> existing))
            .values());
  }

  /**
   * Takes the requested destinations away from the rc's metrics of the requested types. A matching
   * metric with several destinations gets an update command, and one whose single destination
   * matches is deleted. For example, removing DASHBOARD updates a metric on [DASHBOARD, SELECTION]
   * and deletes one on [DASHBOARD] only. Metrics with none of the requested destinations are not
   * touched.
   */
  private CompoundCommand createDeleteOrUpdateCommand(
      @NotNull Long rcId, @NotNull ApiKpiTypesRequest request, @NotNull String requestedUsername) {
    IExperimentData rc = experimentManager.getRC(rcId);
    List<KpiMetric> metricsWithGivenRcId = kpiMetricRepository.findByRcId(rcId);
    List<String> requestedTypes = request.getIds() != null ? request.getIds() : Collections.emptyList();
    List<KpiMetricDestinationType> requestedDestinations =
        request.getDestinations() != null ? request.getDestinations() : Collections.emptyList();

    ArrayList<KpiMetric> metricsToUpdateList =
        new ArrayList<>(
            metricsWithGivenRcId.stream()
                .filter(kpiMetric -> requestedTypes.contains(kpiMetric.getType()))
                .filter(kpiMetric -> kpiMetric.getDestination() != null)
                .filter(kpiMetric -> kpiMetric.getDestination().stream().anyMatch(requestedDestinations::contains))
                .filter(kpiMetric -> kpiMetric.getDestination().size() > 1)
                .collect(Collectors.toSet()));

    ArrayList<KpiMetric> metricsToDeleteList =
        new ArrayList<>(
            metricsWithGivenRcId.stream()
                .filter(kpiMetric -> requestedTypes.contains(kpiMetric.getType()))
                .filter(kpiMetric -> kpiMetric.getDestination() != null)
                .filter(kpiMetric -> kpiMetric.getDestination().stream().anyMatch(requestedDestinations::contains))
                .filter(kpiMetric -> kpiMetric.getDestination().size() == 1)
                .collect(Collectors.toSet()));

    CompoundCommand deleteOrUpdateCommand = new CompoundCommand();
    if (!metricsToUpdateList.isEmpty()) {
      // The update carries a null order when DASHBOARD is among the requested destinations;
      // otherwise it carries the metric's current order.
      metricsToUpdateList.stream()
          .map(
              metric ->
                  new UpdateKpiMetricDestinationCommand(
                      kpiMetricRepository,
                      rcId,
                      rc.getScenarioId(),
                      metric,
                      requestedDestinations,
                      requestedDestinations.contains(DASHBOARD) ? null : metric.getOrder(),
                      false))
          .forEach(deleteOrUpdateCommand::addCommand);
    }

    if (!metricsToDeleteList.isEmpty()) {
      DeleteKpiMetricCommand deleteCommand =
          new DeleteKpiMetricCommand(kpiMetricRepository, rcId, rc.getScenarioId());
      deleteCommand.addMetrics(metricsToDeleteList);
      deleteOrUpdateCommand.addCommand(deleteCommand);
    }

    return deleteOrUpdateCommand;
  }

  /**
   * Reorders dashboard metrics to match the request list: each dashboard metric of a requested
   * type gets that type's position as its order. For example, ids [B, A] give B order 0 and A
   * order 1. Unknown types are rejected by getRequestedMetricTypes, and a repeated id makes
   * Collectors.toMap throw IllegalStateException. Metrics that are not on the dashboard keep their
   * order.
   */
  @Transactional
  public void orderMetrics(
      @NotNull ApiKpiMetricIdsRequest request, @NotNull Long rcId, @NotNull String requestedUsername) {
    List<? extends KpiMetricType> types = getRequestedMetricTypes(rcId, request.getKpiMetricIds());
    List<KpiMetric> existingMetrics =
            kpiMetricRepository.findByTypeInAndRcId(
                            types.stream().map(KpiMetricType::getName).toList(), rcId)
                    .stream()
                    .filter(o -> o.getDestination().contains(DASHBOARD))
                    .collect(Collectors.toList());

    IExperimentData rc = experimentManager.getRC(rcId);

    UpdateKpiMetricOrderCommand command =
            new UpdateKpiMetricOrderCommand(kpiMetricRepository, rcId, rc.getScenarioId(), existingMetrics);

    Map<String, Integer> idToIndex = IntStream.range(0, request.getKpiMetricIds().size())
            .mapToObj(i -> Map.entry(request.getKpiMetricIds().get(i), i))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // Every metric here has a type from the request list, so each lookup finds a position. The
    // orders are set on the same entity objects the command was built with.
    existingMetrics.forEach(m -> m.setOrder(idToIndex.get(m.getType())));
    commonManager.execute(command, requestedUsername);
  }

  @Transactional
  public void addOrUpdateMetrics(
      @NotNull ApiKpiTypesRequest request, @NotNull Long rcId, Locale locale, @NotNull String requestedUsername) {

    // Builds the add-or-update command for the request and executes it only when it holds at least
    // one sub-command.
    CompoundCommand addOrCreateCommand =
        createAddOrUpdateMetricCommand(request, rcId, locale, requestedUsername);

    if (!addOrCreateCommand.isEmpty()) {
      commonManager.execute(addOrCreateCommand, requestedUsername);
    }
  }

  /**
   * Returns the unit converter of the settings' compare scenario. It reuses the rc's scenario
   * object when that is the compare scenario and loads the scenario otherwise. The converter is
   * initialized on that scenario before it is read.
   */
  private ScenarioUnitConverter initAndGetScenarioUnitConverter(
      @NotNull KpiSettings kpiSettings, @NotNull Scenario scenario) {
    Scenario scenarioToUse;
    if (Objects.equals(scenario.getId(), kpiSettings.getCompareScenarioId())) {
      scenarioToUse = scenario;
    } else {
      scenarioToUse = scenarioManager.getScenario(kpiSettings.getCompareScenarioId());
    }
    scenarioManager.initUnitConverter(scenarioToUse);

    return scenarioToUse.getUnitConverter();
  }

  /**
   * Splits the requested type names into types the rc already has metrics for, which get a
   * destination update, and new types, which the metric creators build. Both kinds end up in one
   * compound command for the caller to execute.
   */
  private CompoundCommand createAddOrUpdateMetricCommand(
          @NotNull ApiKpiTypesRequest request,
          @NotNull Long rcId,
          Locale locale,
          @NotNull String requestedUsername) {

    List<String> requestedTypes = request.getIds() != null ? request.getIds() : Collections.emptyList();
    List<KpiMetric> metricsWithGivenRcId = kpiMetricRepository.findByRcId(rcId);

    // Holds type names, not entities. Several existing metrics of one type, such as one per
    // iteration, collapse into a single name.
    ArrayList<String> metricsToUpdateList =
            new ArrayList<>(
                    metricsWithGivenRcId.stream()
                            .filter(kpiMetric -> requestedTypes.contains(kpiMetric.getType()))
                            .collect(Collectors.toSet())
                            .stream()
                            .map(KpiMetric::getType)
                            .collect(Collectors.toSet()));

    // Requested names that are not present yet; passing them through a Set drops repeated names.
    ArrayList<String> metricsToCreateList =
            new ArrayList<>(
                    requestedTypes.stream()
                            .filter(type -> !metricsToUpdateList.contains(type))
                            .collect(Collectors.toSet()));

    // Resolved before anything is built, so one unknown type name makes the whole request fail
    // through getRequestedMetricTypes.
    List<? extends KpiMetricType> types = getRequestedMetricTypes(rcId, metricsToCreateList);

    List<KpiMetricDestinationType> destinations = request.getDestinations();
    CompoundCommand addOrCreateCommand = new CompoundCommand();

    // Fetched even when nothing new is created, so the rc's settings and default metrics exist
    // afterwards.
    KpiSettings settings = getSettingsInternal(rcId, requestedUsername, locale);

    if (!metricsToUpdateList.isEmpty()) {
      IExperimentData rc = experimentManager.getRC(rcId);
      ArrayList<KpiMetric> metricsToUpdate =
              new ArrayList<>(
                      kpiMetricRepository.findByRcId(rcId).stream()
                              .filter(kpiMetric -> metricsToUpdateList.contains(kpiMetric.getType()))
                              .collect(Collectors.toSet()));
      // Map of metric type to its _existing_ dashboard order (if any)
      Map<String, Integer> metricTypeToOrder =
          kpiMetricRepository.findByRcId(rcId).stream()
              .filter(m -> m.getDestination() != null)
              .filter(m -> m.getOrder() != null)
              .filter(m -> m.getDestination().contains(DASHBOARD))
              .filter(distinctByKey(KpiMetric::getType))
              .map(m -> Map.entry(m.getType(), m.getOrder()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      // When DASHBOARD is among the new destinations, each type without a dashboard order gets the
      // current highest order plus one, or 1 when there is none, because the maximum defaults to
      // 0. The map grows while the stream runs: existing orders {A:0, B:2} with new types C and D
      // give C 3 and D 4, and later metrics of C are dropped by the filter and share 3.
      if (destinations.contains(DASHBOARD)) {
        metricsToUpdate.stream()
            .filter(metric -> !metricTypeToOrder.containsKey(metric.getType()))
            .forEach(metric -> {
              Integer maxOrder = metricTypeToOrder.values().stream().max(Integer::compareTo).orElse(0);
              metricTypeToOrder.put(metric.getType(), maxOrder + 1);
            });
      }
      // A metric whose type has no dashboard order gets null through getOrDefault.
      metricsToUpdate.stream()
          .map(
              metric ->
                  new UpdateKpiMetricDestinationCommand(
                      kpiMetricRepository,
                      rcId,
                      rc.getScenarioId(),
                      metric,
                      destinations,
                      metricTypeToOrder.getOrDefault(metric.getType(), null),
                      true))
          .forEach(addOrCreateCommand::addCommand);
    }

    if (!metricsToCreateList.isEmpty()) {
      // New dashboard metrics are numbered after the highest existing dashboard order. With no
      // dashboard metrics the maximum is -1, so the first new dashboard type gets 0.
      int maxOrder =
              metricsWithGivenRcId.stream()
                      .filter(m -> m.getDestination() != null)
                      .filter(m -> m.getDestination().contains(DASHBOARD))
                      .filter(m -> m.getOrder() != null)
                      .mapToInt(KpiMetric::getOrder)
                      .max()
                      .orElse(-1);

      IExperimentData rc = experimentManager.getRC(rcId);
      Scenario scenario = rc.getScenario();
      boolean asynchronously = asyncExperiments.contains(rc.getType());
      ScenarioUnitConverter scenarioUnitConverter =
              initAndGetScenarioUnitConverter(settings, scenario);
      // Every created type gets the request's destinations, so addMetricsInternal applies them
      // before the order setter checks for DASHBOARD.
      Map<String, List<KpiMetricDestinationType>> typeDestinationsMap = new HashMap<>();

      for (String metricToCreate : metricsToCreateList) {
        typeDestinationsMap.put(metricToCreate, destinations);
      }

      List<KpiMetric> metrics =
              addMetricsInternal(
                      types,
                      createOrderSetter(maxOrder),
                      settings,
                      scenarioUnitConverter,
                      asynchronously,
                      true,
                      requestedUsername,
                      locale,
                      typeDestinationsMap);
      AddKpiMetricCommand command =
              new AddKpiMetricCommand(kpiMetricRepository, rcId, rc.getScenarioId());
      command.addMetrics(metrics);

      addOrCreateCommand.addCommand(command);
    }

    return addOrCreateCommand;
  }

  /**
   * Creates metrics for the requested types and executes the add command at once, returning the
   * new metrics as API metrics. If any requested type already has a metric for this rc, the whole
   * call fails. Unlike createAddOrUpdateMetricCommand, numbering starts after the highest order
   * among all of the rc's metrics, whatever their destination.
   */
  @Transactional
  public List<ApiKpiMetric> addMetrics(
      @NotNull ApiKpiTypesRequest request, @NotNull Long rcId, Locale locale, @NotNull String requestedUsername) {
    List<? extends KpiMetricType> types = getRequestedMetricTypes(rcId, request.getIds());
    List<KpiMetric> existingMetrics =
        this.kpiMetricRepository.findByTypeInAndRcId(
            types.stream().map(KpiMetricType::getName).toList(), rcId);

    // Fails when any requested type already has a metric; the message lists the clashing metric
    // names joined by commas.
    throwInternal(
        existingMetrics.size() > 0,
        "Metrics already exist: %s",
        existingMetrics.stream().map(KpiMetric::getName).collect(Collectors.joining(", ")));

    KpiSettings settings = getSettingsInternal(rcId, requestedUsername, locale);

    List<KpiMetric> metricsWithGivenRcId = this.kpiMetricRepository.findByRcId(rcId);
    int maxOrder =
        metricsWithGivenRcId.stream()
            .filter(o -> o.getOrder() != null)
            .mapToInt(KpiMetric::getOrder)
            .max()
            .orElse(-1);

    IExperimentData rc = experimentManager.getRC(rcId);
    Scenario scenario = rc.getScenario();
    ScenarioUnitConverter scenarioUnitConverter =
        initAndGetScenarioUnitConverter(settings, scenario);
    boolean asynchronously = asyncExperiments.contains(rc.getType());
    Map<String, List<KpiMetricDestinationType>> typeDestinationsMap = new HashMap<>();
    for (KpiMetricType type : types) {
      typeDestinationsMap.put(type.getName(), request.getDestinations());
    }
    List<KpiMetric> metrics =
        addMetricsInternal(
            types,
            createOrderSetter(maxOrder),
            settings,
            scenarioUnitConverter,
            asynchronously,
            true,
            requestedUsername,
            locale,
            typeDestinationsMap);
    // The request's destinations are applied inside addMetricsInternal before the order setter
    // runs, and assigned again here so a null list still replaces the creator's destinations.
    for (KpiMetric metric : metrics) {
      metric.setDestination(request.getDestinations());
    }

    // Statuses come from the metrics as the creators built them, before the command is executed;
    // in async mode the pending ones show as LOADING.
    Map<KpiMetric, KpiMetricLoadStatus> loadStatuses =
        getMetricsLoadStatuses(settings, rc, asynchronously, metrics);
    AddKpiMetricCommand command =
        new AddKpiMetricCommand(this.kpiMetricRepository, rcId, rc.getScenarioId());
    command.addMetrics(metrics);
    this.commonManager.execute(command, requestedUsername);
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    boolean hasCompareRun = hasRun(settings.getCompareResultRcId());
    return this.kpiMetricToApiMapper.mapKpiMetrics(
        settings,
        metrics,
        rc.getType(),
        localizedMessages::getComplexMessage,
        loadStatuses,
        hasCompareRun);
  }

  /**
   * In sync mode each metric keeps its stored load status. In async mode a metric shows LOADING
   * when it is NOT_LOADED, or when the creator for the rc type reports that compare metrics should
   * be built against the settings' compare run; that run is null when no compare result is set.
   * All other metrics keep their stored status.
   */
  @NotNull
  private Map<KpiMetric, KpiMetricLoadStatus> getMetricsLoadStatuses(
      KpiSettings settings, IExperimentData rc, boolean asynchronously, List<KpiMetric> metrics) {
    Map<KpiMetric, KpiMetricLoadStatus> loadStatuses;
    if (asynchronously) {
      KPIServiceMetricCreator creator = getMetricCreator(rc.getType());

      assert creator != null;
      IExperimentRun<?> compareRun =
          Optional.ofNullable(settings.getCompareResultRcId())
              .map(this.runManager::getRunByRcId)
              .orElse(null);
      loadStatuses =
          metrics.stream()
              .map(
                  m -> {
                    KpiMetricLoadStatus loadStatus =
                        NOT_LOADED == m.getLoadStatus()
                                || creator.shouldCreateCompareMetrics(m, settings, compareRun)
                            ? KpiMetricLoadStatus.LOADING
                            : m.getLoadStatus();
                    return Map.entry(m, loadStatus);
                  })
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    } else {
      loadStatuses =
          metrics.stream()
              .map(m -> Map.entry(m, m.getLoadStatus()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
    return loadStatuses;
  }

  /**
   * Numbers dashboard metrics starting at maxOrder + 1 and moves to the next number only when the
   * type changes between consecutive dashboard metrics, so metrics of one type share a number.
   * With maxOrder 3 and metrics A, A, B on the dashboard and C elsewhere, both A get 4, B gets 5,
   * and C is left as it is. A type that reappears after another type gets a new number.
   */
  @NotNull
  private Consumer<List<KpiMetric>> createOrderSetter(@NotNull Integer maxOrder) {
    return newMetrics -> {
      int order = maxOrder + 1;
      String previousType = null;
      for (KpiMetric metric : newMetrics) {
        if (metric.getDestination() != null && metric.getDestination().contains(DASHBOARD)) {
          if (null != previousType && !StringUtils.equals(previousType, metric.getType())) {
            order++;
          }
          metric.setOrder(order);
          previousType = metric.getType();
        }
      }
    };
  }

  /**
   * Creates metric entities for the given types, with one creator call per experiment type in
   * first-seen order. Types whose experiment type has no creator produce nothing. When
   * typeDestinationsMap is given, it overrides the destinations of the types it lists before orders
   * are assigned.
   */
  private List<KpiMetric> addMetricsInternal(
          @NotNull List<? extends KpiMetricType> types,
          @NotNull Consumer<List<KpiMetric>> orderSetter,
          @NotNull KpiSettings kpiSettings,
          @NotNull ScenarioUnitConverter scenarioUnitConverter,
          boolean asynchronously,
          boolean shouldLoadValues,
          String requestedUsername,
          Locale locale,
          Map<String, List<KpiMetricDestinationType>> typeDestinationsMap) {

    List<KpiMetric> metrics =
            types.stream()
                    .collect(
                            Collectors.groupingBy(
                                    KpiMetricType::getExperimentType, LinkedHashMap::new, Collectors.toList()))
                    .values()
                    .stream()
                    .map(
                            l -> {
                              ExperimentType type = l.get(0).getExperimentType();
                              KPIServiceMetricCreator metricsCreator = this.getMetricCreator(type);
                              if (null != metricsCreator) {
                                return metricsCreator
                                        .createMetrics(
                                                kpiSettings,
                                                scenarioUnitConverter,
                                                l,
                                                requestedUsername,
                                                new LocalizedMessages(locale, messageSource),
                                                asynchronously,
                                                shouldLoadValues,
                                                locale)
                                        .stream();
                              }

                              return null;
                            })
                    .filter(Objects::nonNull)
                    .flatMap(v -> v)
                    .toList();

    if (typeDestinationsMap != null && !typeDestinationsMap.isEmpty()) {
      for (KpiMetric metric : metrics) {
        String key = metric.getType();
        List<KpiMetricDestinationType> value = typeDestinationsMap.get(key);
        if (value != null) {
          metric.setDestination(value);
        }
      }
    }

    // createOrderSetter numbers only metrics whose final destinations include DASHBOARD. The
    // setter that addDefaultMetrics builds for rcs with a run sets every metric's order.
    orderSetter.accept(metrics);

    return metrics;
  }

  @Transactional
  public ApiKpiDashboardSettings getSettings(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    // Returns the settings, created or reconciled by getSettingsInternal, mapped to the dashboard
    // API model.
    return mapKpiSettings(getSettingsInternal(rcId, requestedUsername, locale), rcId, locale);
  }

  /**
   * Returns the stored settings of an rc and passes them through
   * fixKpiSettingsDataInconsistencies, which updates compare references and status in memory. When
   * no settings exist, it creates them together with the default metrics and returns the saved
   * object.
   */
  private KpiSettings getSettingsInternal(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    KpiSettings settings = kpiSettingsRepository.findByRcId(rcId);
    if (settings == null) {
      // Double-checked creation: the first read without a lock covers the usual case, and the
      // second read under the per-rc lock stops a caller that waited from creating settings a few
      // moments after the first caller committed them.
      Lock lock = settingsLockMap.computeIfAbsent(rcId, k -> new ReentrantLock());
      lock.lock();
      AtomicBoolean releaseHandled = new AtomicBoolean(false);
      try {
      settings = kpiSettingsRepository.findByRcId(rcId);
      if (null == settings) {
        AtomicReference<KpiSettings> settingsAtomic = new AtomicReference<>(null);
        // The REQUIRES_NEW template commits the settings and default metrics on their own. The
        // lock release is registered as an after-completion hook inside that transaction and
        // releaseHandled is set, so the lock is freed after the commit or rollback and not by the
        // finally block.
        transactionTemplate.execute(
            status -> {
              TransactionUtil.performAfterTransactionCompletion(
                  () -> releaseSettingsLock(lock, rcId));
              releaseHandled.set(true);
              KpiSettings newSettings =
                  kpiSettingsRepository.save(getDefaultSettings(rcId, requestedUsername, locale));
              List<KpiMetric> metrics =
                  addDefaultMetrics(rcId, newSettings, requestedUsername, locale);
              // The default metrics are saved in the same new transaction as the settings they
              // belong to.
              if (null != metrics) {
                kpiMetricRepository.saveAll(metrics);
              }
              settingsAtomic.set(newSettings);
              return status;
            });
        settings = settingsAtomic.get();
      } else {
        fixKpiSettingsDataInconsistencies(settings, locale);
      }
      } finally {
        // Releases the lock when the hook was never registered: the settings were found on the
        // second read, or the callback failed before it registered the hook.
        if (!releaseHandled.get()) {
          releaseSettingsLock(lock, rcId);
        }
      }
    } else {
      fixKpiSettingsDataInconsistencies(settings, locale);
    }
    return settings;
  }

  /**
   * Unlocks and removes the map entry. Callers already blocked on this lock object still acquire
   * it and then read the settings again.
   */
  private void releaseSettingsLock(Lock lock, Long rcId) {
    lock.unlock();
    this.settingsLockMap.remove(rcId);
  }

  private void ensureSettingsAndMetricsExistence(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    // Called only for its side effect of creating the settings and default metrics when they are
    // missing.
    getSettingsInternal(rcId, requestedUsername, locale);
  }

  @Transactional
  public ApiKpiOptionList getCompareScenarios(
      @NotNull Long rcId, String searchText, Integer skip, Integer take) {
    // Lists the scenarios of the rc's project and scenario type whose names match searchText; the
    // rc's own scenario can be one of them. skip and take page the list in repository order, and
    // the page is then sorted by name. The total is the full number of matches.
    IExperimentData rc = experimentManager.getRC(rcId);
    Scenario scenario = rc.getScenario();
    List<Scenario> scenarios =
        scenarioManager.findByProjectIdAndTypeAndNameLike(
            scenario.getProjectId(), scenario.getType(), searchText, 0, Integer.MAX_VALUE);
    var scenariosStream = scenarios.stream();
    if (null != skip) {
      scenariosStream = scenariosStream.skip(skip);
    }
    if (null != take) {
      scenariosStream = scenariosStream.limit(take);
    }
    return new ApiKpiOptionList(
        scenariosStream
            .map(s -> ApiKpiOption.builder().id(String.valueOf(s.getId())).name(s.getName()).build())
            .sorted((o1, o2) -> StringUtils.compare(o1.getName(), o2.getName()))
            .toList(),
        scenarios.size());
  }

  @Transactional
  public ApiKpiOptionList getCompareResults(
      @NotNull Long rcId, @NotNull Long scenarioId, String searchText, Integer skip, Integer take) {
    // Lists the results of the given scenario with the rc's experiment type, sorted by id and
    // optionally filtered by name. When the scenario is the rc's own, the rc's own run is left
    // out. Option ids are the results' rc ids, and the total counts all filtered results.
    IExperimentData rc = experimentManager.getRC(rcId);
    ExperimentType experimentType = rc.getType();
    Scenario compareScenario = scenarioManager.getScenario(scenarioId);
    boolean sameScenarioCase = Objects.equals(compareScenario.getId(), rc.getScenario().getId());
    IExperimentRun<?> run = runManager.getRun(rc);
    boolean hasRun = null != run;
    Long thisRunId = sameScenarioCase && hasRun ? run.getId() : null;
    boolean hasFilter = !StringUtils.isEmpty(searchText);
    List<? extends IExperimentRun> results =
        runManager.getResults(compareScenario, experimentType).stream()
            .filter(r -> !sameScenarioCase || !hasRun || !Objects.equals(r.getId(), thisRunId))
            .filter(r -> !hasFilter || StringUtils.containsIgnoreCase(r.getName(), searchText))
            .sorted(Comparator.comparing(IModelObject::getId))
            .toList();
    var resultsStream = results.stream();
    if (null != skip) {
      resultsStream = resultsStream.skip(skip);
    }
    if (null != take) {
      resultsStream = resultsStream.limit(take);
    }
    return new ApiKpiOptionList(
        resultsStream
            .map(
                r ->
                    ApiKpiOption.builder()
                        .id(String.valueOf(r.getExperimentData().getId()))
                        .name(r.getName())
                        .build())
            .toList(),
        results.size());
  }

  @Transactional
  public ApiKpiOptionList getCompareResultOptions(
      @NotNull Long rcId, String searchText, Integer skip, Integer take, Locale locale) {
    // Lists the iterations of a Variation, Comparison, Network Optimization or Cost-to-Serve rc
    // and rejects any other type with a conflict. Variation and Comparison take them from the
    // variation service, and the other two from the optimization run. Paging follows the id-sorted
    // list, and the total is the full filtered count.
    IExperimentData rc = experimentManager.getRC(rcId);
    ExperimentType type = rc.getType();
    boolean isVariation = ExperimentType.VARIATION == type;
    boolean isComparison = ExperimentType.COMPARISON == type;
    boolean isNo = ExperimentType.NETWORK_OPTIMIZATION == type;
    boolean isCts = ExperimentType.COST_TO_SERVE == type;

    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    throwConflictIf(
        !isVariation && !isNo && !isComparison && !isCts,
        "Run configuration with id %d is neither Variation nor Comparison nor NO.",
        rcId);
    List<ResultOption> resultOptions;
    if (isVariation || isComparison) {
      resultOptions = getVariationResultOptions(rcId, type, searchText, localizedMessages);
    }
    else if (isNo) {
      resultOptions = getOptimizationResultOptions(rcId, searchText, localizedMessages, ExperimentType.NETWORK_OPTIMIZATION);
    }
    else {
      resultOptions = getOptimizationResultOptions(rcId, searchText, localizedMessages, ExperimentType.COST_TO_SERVE);
    }
    var resultsOptionsStream = resultOptions.stream();
    if (null != skip) {
      resultsOptionsStream = resultsOptionsStream.skip(skip);
    }
    if (null != take) {
      resultsOptionsStream = resultsOptionsStream.limit(take);
    }
    return new ApiKpiOptionList(
            resultsOptionsStream
            .map(
                r ->
                    ApiKpiOption.builder()
                        .id(String.valueOf(r.getId()))
                        .optionId(String.valueOf(r.getOptionId()))
                        .name(r.getName())
                        .data(ApiKpiOptionData.builder().description(r.getDescription()).build())
                        .build())
            .toList(),
        resultOptions.size());
  }

  /**
   * Builds, without saving, the first metrics for new settings. Without a run it uses the
   * experiment type's default types with their default destinations, adds Money metrics for
   * Variation and Comparison, sorts by DEFAULT_KPI_ORDER_BY_EXPERIMENT_TYPE and numbers dashboard
   * orders from 0. With a run, destinations and orders are merged from the metrics of the run
   * configuration that getRunConfiguration returns for the same scenario and type.
   */
  private List<KpiMetric> addDefaultMetrics(
      @NotNull Long rcId, @NotNull KpiSettings settings, String requestedUsername, Locale locale) {
    IExperimentData rc = experimentManager.getRC(rcId);
    var templateRc =
        experimentManager.getRunConfiguration(rc.getScenario(), rc.getType());
    Map<String, List<KpiMetricDestinationType>> typeDestinationsMap;

    List<? extends KpiMetricType> metricTypes;
    Consumer<List<KpiMetric>> orderSetter;
    if (!runManager.hasRun(rcId)) {
      typeDestinationsMap = getDefaultDestinationsMap(rc);
      List<KpiMetricType> defaultMetricTypes =
          getMetricTypes(rc, null, null, true).stream()
              .filter(KpiMetricType::isDefault)
              .collect(Collectors.toList());
      appendAdditionalMetrics(rc, defaultMetricTypes);
      metricTypes = sortByDefaultKpiOrderKeepingUnmatchedOrder(rc, defaultMetricTypes);
      orderSetter = createOrderSetter(-1);
    } else {
      // Works on a copy of the default map. Each type loses DASHBOARD, and types left with no
      // destination are dropped; for example, [DASHBOARD, SELECTION] becomes [SELECTION], while
      // [DASHBOARD] alone removes the type.
      typeDestinationsMap = new HashMap<>(getDefaultDestinationsMap(rc));
      Set<String> toRemove = new HashSet<>();

      for (String key : typeDestinationsMap.keySet()) {
        ArrayList<KpiMetricDestinationType> destinations =
            new ArrayList<>(typeDestinationsMap.get(key));
        if (!destinations.isEmpty()) {
          destinations.remove(DASHBOARD);
        }
        if (destinations.isEmpty()) {
          toRemove.add(key);
        } else {
          typeDestinationsMap.compute(key, (k, v) -> new ArrayList<>(destinations));
        }
      }

      // Keys are removed after the loop, because removing them from the HashMap while iterating
      // its keySet would throw ConcurrentModificationException.
      for (String o : toRemove) {
        typeDestinationsMap.remove(o);
      }
      List<KpiMetricType> defaultMetricTypes =
          getMetricTypes(rc, null, null, true).stream()
              .filter(KpiMetricType::isDefault)
              .collect(Collectors.toList());
      appendAdditionalMetrics(rc, defaultMetricTypes);
      // These stored metrics of the run configuration supply the types, destinations and dashboard
      // orders for the new rc's metrics.
      List<KpiMetric> metricsFromTemplate = this.kpiMetricRepository.findByRcId(templateRc.getId());
      var metricTypesFromTemplate =
          getMetricTypes(
              rc,
              metricsFromTemplate.stream().map(KpiMetric::getType).collect(Collectors.toSet()),
              null,
              false);
      List<String> templateMetricNames =
          metricTypesFromTemplate.stream().map(KpiMetricType::getName).toList();
      List<String> defaultMetricNames = defaultMetricTypes.stream().map(KpiMetricType::getName).toList();
      List<String> metricsToAdd = new ArrayList<>();
      // A template metric that is also a default merges its destinations into that type's entry,
      // or becomes the entry when stripping DASHBOARD removed it. Template metrics outside the
      // defaults are set aside in metricsToAdd.
      for (String name : templateMetricNames) {
        if (!defaultMetricNames.contains(name)) {
          metricsToAdd.add(name);
        } else {
          KpiMetric metric =
              metricsFromTemplate.stream()
                  .filter(m -> m.getName().equals(name))
                  .findFirst()
                  .orElse(null);
          if (metric != null) {
            String key = metric.getType();
            List<KpiMetricDestinationType> destinations = metric.getDestination();
            if (typeDestinationsMap.containsKey(key)) {
              List<KpiMetricDestinationType> patchedDestinations = typeDestinationsMap.get(key);
              if (patchedDestinations != null) {
                destinations.stream()
                    .filter(destination -> !patchedDestinations.contains(destination))
                    .forEach(patchedDestinations::add);
              }
            } else {
              typeDestinationsMap.put(key, destinations);
            }
          }
        }
      }
      // Template types that are not defaults join the candidate list so they can be created too.
      for (var typeFromTemplate : metricTypesFromTemplate) {
        if (!defaultMetricNames.contains(typeFromTemplate.getName())) {
          defaultMetricTypes.add(typeFromTemplate);
        }
      }
      // Dashboard order of the template metrics by metric type
      Map<String, Integer> metricTypeToOrder =
          metricsFromTemplate.stream()
              .filter(distinctByKey(KpiMetric::getType))
              .filter(m -> m.getDestination() != null)
              .filter(m -> m.getDestination().contains(DASHBOARD))
              .filter(m -> m.getOrder() != null)
              .map(m -> Map.entry(m.getType(), m.getOrder()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      // Template-only dashboard metrics get orders starting at the template's metric count, and
      // the counter moves on for each such metric. With 5 template metrics, the first two get 5
      // and 6. putIfAbsent keeps an order already copied from the template, but the counter still
      // moves on.
      int maxOrder = metricsFromTemplate.size();
      for (String metricName : metricsToAdd) {
        KpiMetric metric =
            metricsFromTemplate.stream()
                .filter(m -> m.getName().equals(metricName))
                .findFirst()
                .orElse(null);
        if (metric != null) {
          String key = metric.getType();
          List<KpiMetricDestinationType> destinations = metric.getDestination();
          if (destinations != null) {
            if (destinations.contains(DASHBOARD)) {
              metricTypeToOrder.putIfAbsent(metric.getType(), maxOrder);
              maxOrder++;
            }
            if (!typeDestinationsMap.containsKey(key)) {
              typeDestinationsMap.put(key, destinations);
            } else {
              List<KpiMetricDestinationType> oldDestinations = typeDestinationsMap.get(key);
              if (oldDestinations != null) {
                destinations.stream()
                    .filter(dest -> !oldDestinations.contains(dest))
                    .forEach(oldDestinations::add);
              }
            }
          }
        }
      }
      // Only candidates that ended up with at least one destination are created; the others are
      // dropped.
      metricTypes =
          defaultMetricTypes.stream()
              .filter(
                  t ->
                      typeDestinationsMap.containsKey(t.getName())
                          && !typeDestinationsMap.get(t.getName()).isEmpty())
              .toList();
      // For rcs with a run, each metric takes its type's dashboard order from the template, or 0
      // when there is none, whatever its destinations.
      orderSetter =
          newMetrics -> {
            for (KpiMetric metric : newMetrics) {
              metric.setOrder(metricTypeToOrder.getOrDefault(metric.getType(), 0));
            }
          };
    }
    Scenario scenario = rc.getScenario();
    ScenarioUnitConverter scenarioUnitConverter =
        initAndGetScenarioUnitConverter(settings, scenario);
    // Default metrics are created with both asynchronously and shouldLoadValues set to false,
    // while the add paths pass true for shouldLoadValues.
    return addMetricsInternal(
        metricTypes,
        orderSetter,
        settings,
        scenarioUnitConverter,
        false,
        false,
        requestedUsername,
        locale,
        typeDestinationsMap);
  }

  /**
   * A stable sort by position in the experiment type's default list. Names not in the list get
   * Integer.MAX_VALUE, so they follow the listed ones and keep their relative order. A list [Cost,
   * EBITDA] with types [Revenue, EBITDA, X, Cost] gives [Cost, EBITDA, Revenue, X].
   */
  private List<KpiMetricType> sortByDefaultKpiOrderKeepingUnmatchedOrder(
      IExperimentData rc, List<KpiMetricType> defaultMetricTypes) {
    List<String> defaultOrders = DEFAULT_KPI_ORDER_BY_EXPERIMENT_TYPE.getOrDefault(rc.getType(), List.of());
    Map<String, Integer> orderIndex = IntStream.range(0, defaultOrders.size())
        .boxed()
        .collect(Collectors.toMap(defaultOrders::get, java.util.function.Function.identity()));
    return defaultMetricTypes.stream()
        .sorted(Comparator.comparingInt(metric -> orderIndex.getOrDefault(metric.getName(), Integer.MAX_VALUE)))
        .toList();
  }

  /**
   * For Variation and Comparison rcs, appends every Money-valued metric type that is not already
   * in the list, after the existing entries. For other experiment types the list stays as it is.
   */
  private void appendAdditionalMetrics(IExperimentData rc, List<KpiMetricType> metricTypes) {
    List<KpiMetricType> additionalMetricTypes = new ArrayList<>();
    if (rc.getType()
        .isOneOf(ExperimentType.VARIATION, ExperimentType.COMPARISON)) {
      additionalMetricTypes = getMetricTypes(rc, null, null, true).stream()
          .filter(m -> m.getValueType().equals(ValueType.Money))
          .collect(Collectors.toList());
    }

    if (additionalMetricTypes.isEmpty()) {
      return;
    }

    List<String> metricTypesNames = metricTypes.stream().map(KpiMetricType::getName).toList();
    for (KpiMetricType additionalMetricType : additionalMetricTypes) {
      if (!metricTypesNames.contains(additionalMetricType.getName())) {
        metricTypes.add(additionalMetricType);
      }
    }
  }

  /**
   * Builds unsaved default settings: comparison is enabled against the previous result in the rc's
   * own scenario, with status SUCCESS when such a result exists and NOT_COLLECTED otherwise. When
   * the rc already has a run, the settings of the run configuration for the same scenario and type
   * are fetched through getSettingsInternal (created first if missing), copied with updateFrom and
   * then reconciled for this rc.
   */
  private KpiSettings getDefaultSettings(
      @NotNull Long rcId, String requestedUsername, Locale locale) {
    IExperimentData rc = experimentManager.getRC(rcId);
    Scenario scenario = rc.getScenario();
    KpiSettings settings = new KpiSettings();
    settings.setRc(rc);
    settings.setShowKpiValues(true);
    settings.setEnableComparison(true);
    settings.setCompareScenarioId(scenario.getId());
    settings.setCompareScenarioName(scenario.getName());
    settings.setCompareWithPreviousResult(true);
    IExperimentRun<?> previousResult = getPreviousResult(rc);
    if (null != previousResult) {
      settings.setStatus(KpiMetricStatus.SUCCESS);
      settings.setCompareResultName(previousResult.getName());
      settings.setCompareResultRcId(previousResult.getExperimentData().getId());
    } else {
      settings.setStatus(KpiMetricStatus.NOT_COLLECTED);
    }
    if (ExperimentType.VARIATION == rc.getType()) {
      settings.setCompareWithSimilarVariationParameterValues(true);
    } else if (ExperimentType.COMPARISON == rc.getType()) {
      settings.setCompareWithSimilarVariationParameterValues(false);
    }
    settings.setExpandedView(false);

    IExperimentRun<?> run = runManager.getRunByRcId(rcId);
    if (null != run) {

      var templateRc =
              experimentManager.getRunConfiguration(rc.getScenario(), rc.getType());

      KpiSettings templateSettings = getSettingsInternal(templateRc.getId(), requestedUsername, locale);
      settings.updateFrom(templateSettings);
      fixKpiSettingsDataInconsistencies(settings, locale);
    }
    return settings;
  }

  /**
   * Returns the result just before this rc's run, in id order, from the same scenario and type. If
   * the rc has no run, the latest result is returned. With result ids [10, 12, 15], run 15 gives
   * 12, run 10 gives null and no run gives 15. A run missing from the list has index -1 and also
   * gives null.
   */
  @Nullable
  private IExperimentRun<?> getPreviousResult(@NotNull IExperimentData rc) {
    Scenario scenario = rc.getScenario();
    List<? extends IExperimentRun> results =
        runManager.getResults(scenario, rc.getType()).stream()
            .sorted(Comparator.comparing(IModelObject::getId))
            .toList();
    if (results.size() > 0) {
      IExperimentRun<?> run = runManager.getRunByRcId(rc.getId());
      if (null == run) {
        return results.get(results.size() - 1);
      }
      int currentRcIndex = results.indexOf(run);
      if (currentRcIndex > 0) {
        return results.get(currentRcIndex - 1);
      }
    }
    return null;
  }

  /**
   * Returns the result with the highest id for the scenario and experiment type, or null when
   * there is none.
   */
  @Nullable
  private IExperimentRun<?> getLastResult(
          @NotNull Scenario scenario, @NotNull ExperimentType experimentType) {
    List<? extends IExperimentRun> results =
            runManager.getResults(scenario, experimentType).stream()
                    .sorted(Comparator.comparing(IModelObject::getId))
                    .toList();
    if (results.size() > 0) {
      return results.get(results.size() - 1);
    }
    return null;
  }

  /**
   * A null id gives null without a lookup; any other id is passed to findScenario.
   */
  @Nullable
  private Scenario getScenario(@Nullable Long scenarioId) {
    return Optional.ofNullable(scenarioId).map(scenarioManager::findScenario).orElse(null);
  }

  /**
   * Clears the compare result id, name and result option, and reports whether any of them had been
   * set. resetResultOption runs before the OR, so the option fields are cleared even when the
   * result fields already changed.
   */
  private boolean resetResult(@NotNull KpiSettings kpiSettings) {
    boolean shouldUpdate = false;
    if (null != kpiSettings.getCompareResultRcId()) {
      kpiSettings.setCompareResultRcId(null);
      shouldUpdate = true;
    }
    if (null != kpiSettings.getCompareResultName()) {
      kpiSettings.setCompareResultName(null);
      shouldUpdate = true;
    }
    boolean didResetResultOptions = resetResultOption(kpiSettings);
    return shouldUpdate || didResetResultOptions;
  }

  private boolean resetResultOption(@NotNull KpiSettings kpiSettings) {
    boolean shouldUpdate = false;
    if (null != kpiSettings.getCompareResultOptionId()) {
      kpiSettings.setCompareResultOptionId(null);
      shouldUpdate = true;
    }
    if (null != kpiSettings.getCompareResultOptionName()) {
      kpiSettings.setCompareResultOptionName(null);
      shouldUpdate = true;
    }
    return shouldUpdate;
  }

  /**
   * Points the settings at compareResult, changing the id and name only when they differ, and
   * reports any change. An option that is already chosen is looked up in the new result, and its
   * name is refreshed when found. When no option is chosen and
   * compareWithSimilarVariationParameterValues is explicitly false, an option is picked only if
   * the result has exactly one. A null compareResult clears everything through resetResult.
   */
  private boolean updateResult(
          @NotNull KpiSettings kpiSettings,
          @Nullable IExperimentRun<?> compareResult,
          @NotNull IExperimentData rc,
          Locale locale) {
    boolean shouldUpdate = false;
    if (null != compareResult) {
      IExperimentData compareResultRc = compareResult.getExperimentData();
      if (!Objects.equals(compareResultRc.getId(), kpiSettings.getCompareResultRcId())) {
        kpiSettings.setCompareResultRcId(compareResultRc.getId());
        shouldUpdate = true;
      }
      if (!Objects.equals(compareResult.getName(), kpiSettings.getCompareResultName())) {
        kpiSettings.setCompareResultName(compareResult.getName());
        shouldUpdate = true;
      }
      // For an option id the new result does not have, resultOption stays null, and the stored
      // option id and name are left unchanged.
      ResultOption resultOption = null;
      if (null != kpiSettings.getCompareResultOptionId()) {
        resultOption =
                getResultOption(
                        rc.getType(),
                        compareResultRc.getId(),
                        locale,
                        kpiSettings.getCompareResultOptionId());
      } else if (Objects.equals(kpiSettings.getCompareWithSimilarVariationParameterValues(), false)) {
        List<ResultOption> resultOptions =
                getResultOptions(rc.getType(), compareResultRc.getId(), locale);
        if (null != resultOptions && 1 == resultOptions.size()) {
          resultOption = resultOptions.get(0);
          kpiSettings.setCompareResultOptionId(resultOption.getId());
          shouldUpdate = true;
        }
      }
      String resultOptionName =
              Optional.ofNullable(resultOption).map(ResultOption::getName).orElse(null);
      if (null != resultOptionName
              && !Objects.equals(resultOptionName, kpiSettings.getCompareResultOptionName())) {
        kpiSettings.setCompareResultOptionName(resultOptionName);
        shouldUpdate = true;
      }
    } else {
      shouldUpdate = resetResult(kpiSettings);
    }
    return shouldUpdate;
  }

  /**
   * Reconciles the settings in memory with the current scenarios, runs and result options, then
   * works out the comparison status. It returns true when any field changed, the status included.
   * The order is: default the compare scenario to the rc's own, fix the visible iteration, choose
   * or reset the compare result, default the compare result option, and force NOT_COLLECTED when
   * comparison is disabled.
   */
  private boolean fixKpiSettingsDataInconsistencies(KpiSettings kpiSettings, Locale locale) {
    boolean shouldUpdate = false;
    IExperimentData rc = experimentManager.getRC(kpiSettings.getRcId());
    Scenario scenario = rc.getScenario();
    if (null == kpiSettings.getCompareScenarioId()) {
      kpiSettings.setCompareScenarioId(scenario.getId());
      kpiSettings.setCompareScenarioName(scenario.getName());
      shouldUpdate = true;
    }
    Scenario compareWithScenario = getScenario(kpiSettings.getCompareScenarioId());
    // For the four iteration-based experiment types with a run, the visible iteration must be one
    // of the rc's own options. A missing or stale id is replaced by the first option, so options
    // [0, 1, 2] with a stored 7 give 0. The id is cleared when there are no options.
    if (runManager.hasRun(rc.getId())
        && rc.getType()
        .isOneOf(
                ExperimentType.VARIATION,
                ExperimentType.COMPARISON,
                ExperimentType.NETWORK_OPTIMIZATION,
                ExperimentType.COST_TO_SERVE)) {

      List<ResultOption> resultOptions = getResultOptions(rc.getType(), rc.getId(), locale);
      if (null != resultOptions && resultOptions.size() > 0) {
        if (null == kpiSettings.getVisibleIterationId()
                || resultOptions.stream()
                .noneMatch(o -> Objects.equals(o.getId(), kpiSettings.getVisibleIterationId()))) {
          kpiSettings.setVisibleIterationId(resultOptions.get(0).getId());
          shouldUpdate = true;
        }
      } else if (null != kpiSettings.getVisibleIterationId()) {
        kpiSettings.setVisibleIterationId(null);
        shouldUpdate = true;
      }
    }
    KpiMetricStatus status;
    if (null != compareWithScenario) {
      // True only when a compare result rc id is stored and experimentManager still reports that
      // rc.
      Boolean hasCompareRc =
              Optional.ofNullable(kpiSettings.getCompareResultRcId())
                      .map(this.experimentManager::hasRC)
                      .orElse(false);
      String currentScenarioName = compareWithScenario.getName();
      if (!StringUtils.equals(currentScenarioName, kpiSettings.getCompareScenarioName())) {
        kpiSettings.setCompareScenarioName(currentScenarioName);
        shouldUpdate = true;
      }
      boolean shouldUpdateAfterResultUpdate;
      // With compareWithPreviousResult, the compare result follows the runs: the latest result of
      // another compare scenario, or the result just before this rc's run when the compare
      // scenario is the rc's own.
      if (kpiSettings.getCompareWithPreviousResult()) {
        if (!Objects.equals(scenario.getId(), compareWithScenario.getId())) {
          // compare with the latest result from another scenario
          IExperimentRun<?> compareResult = getLastResult(compareWithScenario, rc.getType());
          if (null != compareResult) {
            status = KpiMetricStatus.SUCCESS;
            shouldUpdateAfterResultUpdate = updateResult(kpiSettings, compareResult, rc, locale);
            shouldUpdate = shouldUpdate || shouldUpdateAfterResultUpdate;
          } else {
            // no result to compare
            status = KpiMetricStatus.NO_RESULT_TO_COMPARE;
            boolean shouldUpdateAfterResultReset = resetResult(kpiSettings);
            shouldUpdate = shouldUpdate || shouldUpdateAfterResultReset;
          }
        } else {
          IExperimentRun<?> compareResult = getPreviousResult(rc);
          if (null == compareResult) {
            status = KpiMetricStatus.NO_RESULT_TO_COMPARE;
          } else {
            status = KpiMetricStatus.SUCCESS;
            // Set right away because a previous result was just found; updateResult then stores
            // its id for the option defaulting below.
            hasCompareRc = true;
          }
          // compare with previous result from this scenario
          shouldUpdateAfterResultUpdate = updateResult(kpiSettings, compareResult, rc, locale);
          shouldUpdate = shouldUpdate || shouldUpdateAfterResultUpdate;
        }
      } else {
        // With a result picked by hand, the status depends on whether its rc still exists, has a
        // run and belongs to the compare scenario. A removed rc keeps the stale id, which
        // mapKpiSettings flags as removed, and only the result option is cleared.
        if (null != kpiSettings.getCompareResultRcId()) {
          if (hasCompareRc) {
            IExperimentRun<?> compareResult =
                    runManager.getRunByRcId(kpiSettings.getCompareResultRcId());
            if (null == compareResult) {
              status = KpiMetricStatus.NO_RESULT_TO_COMPARE;
            } else if (!Objects.equals(
                    compareResult.getScenario().getId(), compareWithScenario.getId())) {
              // selected result is from another scenario
              status = KpiMetricStatus.NOT_COLLECTED;
              boolean shouldUpdateAfterResultReset = resetResult(kpiSettings);
              shouldUpdate = shouldUpdate || shouldUpdateAfterResultReset;
            } else {
              // update selected result
              status = KpiMetricStatus.SUCCESS;
              shouldUpdate = shouldUpdate || updateResult(kpiSettings, compareResult, rc, locale);
            }
          } else {
            // selected result is removed
            status = KpiMetricStatus.SELECTED_RESULT_REMOVED;
            boolean shouldUpdateAfterResultOptionReset = resetResultOption(kpiSettings);
            shouldUpdate = shouldUpdate || shouldUpdateAfterResultOptionReset;
          }
        } else {
          // result is not selected
          status = KpiMetricStatus.NO_RESULT_TO_COMPARE;
          boolean shouldUpdateAfterResultReset = resetResult(kpiSettings);
          shouldUpdate = shouldUpdate || shouldUpdateAfterResultReset;
        }
      }
      // When there is a compare result of an iteration-based type whose option id is missing or
      // not among its options, the first option is taken. Options [0, 1] with a stored 5 give 0.
      if (null != kpiSettings.getCompareResultRcId()
              && hasCompareRc
              && rc.getType()
              .isOneOf(
                      ExperimentType.VARIATION,
                      ExperimentType.COMPARISON,
                      ExperimentType.NETWORK_OPTIMIZATION,
                      ExperimentType.COST_TO_SERVE)) {

        List<ResultOption> resultOptions =
                getResultOptions(rc.getType(), kpiSettings.getCompareResultRcId(), locale);
        if (null != resultOptions
                && resultOptions.size() > 0
                && (null == kpiSettings.getCompareResultOptionId()
                || resultOptions.stream()
                .noneMatch(o -> Objects.equals(o.getId(), kpiSettings.getCompareResultOptionId())))) {
          ResultOption resultOption = resultOptions.get(0);
          kpiSettings.setCompareResultOptionId(resultOption.getId());
          kpiSettings.setCompareResultOptionName(resultOption.getName());
          shouldUpdate = true;
        }
      }
    } else {
      // no scenario to compare
      status = KpiMetricStatus.NOT_COLLECTED;
      boolean didResetResult = resetResult(kpiSettings);
      shouldUpdate = shouldUpdate || didResetResult;
    }
    // A disabled comparison overrides whatever status was worked out above.
    if (!kpiSettings.getEnableComparison()) {
      status = KpiMetricStatus.NOT_COLLECTED;
    }

    // A status change also counts as an update, so the return is true even when only the status
    // moved.
    boolean statusChanged = kpiSettings.getStatus() != status;
    kpiSettings.setStatus(status);
    shouldUpdate = shouldUpdate || statusChanged;
    return shouldUpdate;
  }

  @Transactional
  public ApiKpiDashboardSettings saveSettings(
      @NotNull ApiKpiDashboardSettings request,
      @NotNull Long rcId,
      Locale locale,
      String requestedUsername) {
    // Applies the request to the rc's settings, or to new defaults when none are stored, checks
    // the compare scenario and result, fills in derived fields and executes a settings-change
    // command for the user. It fails with not found for an unknown compare scenario or result
    // option, and with a conflict for a scenario of a different type, a result compared with
    // itself, or a result outside the compare scenario or of another experiment type.
    IExperimentData rc = experimentManager.getRC(rcId);
    KpiSettings settings = kpiSettingsRepository.findByRcId(rcId);
    if (null == settings) {
      settings = getDefaultSettings(rcId, requestedUsername, locale);
    }

    KPISettingsChangeCommand command =
        new KPISettingsChangeCommand(kpiSettingsRepository, settings, rc.getScenarioId());

    // Ids come as strings in the API model and are parsed with Long.valueOf. A null id means no
    // compare scenario, which skips every check below.
    Long compareScenarioId =
        Optional.ofNullable(request.getCompareScenario().getId()).map(Long::valueOf).orElse(null);

    settings.setCompareWithPreviousResult(request.getCompareWithPreviousResult());
    settings.setCompareScenarioId(compareScenarioId);
    settings.setShowKpiValues(request.getShowKpiValue());
    settings.setEnableComparison(request.getEnableComparison());
    settings.setCompareWithSimilarVariationParameterValues(
        request.getCompareWithSimilarVariationParameterValues());
    settings.setVisibleIterationId(
        Optional.ofNullable(request.getVisibleIteration())
            .flatMap(i -> Optional.ofNullable(i.getId()).map(Long::valueOf))
            .orElse(null));
    settings.setExpandedView(request.getExpandedView());
    settings.setVisibleMetricResultType(request.getVisibleMetricResultType());
    // Validate the compare scenario data
    if (Objects.nonNull(compareScenarioId)) {
      Scenario compareScenario = getScenario(compareScenarioId);
      throwNotFoundIf(null == compareScenario, "Scenario", compareScenarioId);
      Scenario scenario = rc.getScenario();
      throwConflictIf(scenario.getType() != compareScenario.getType(),
          "Comparing of the results of different types of scenarios (%s and %s) is prohibited.",
          scenario.getType().name(), compareScenario.getType().name());
      // compareRc stays null when no suitable result exists, and the stored result id and name are
      // then cleared.
      IExperimentData compareRc = null;
      if (request.getCompareWithPreviousResult()) {
        if (scenario.getId().equals(compareScenarioId)) {
          // compare with previous result from this scenario
          compareRc =
              Optional.ofNullable(getPreviousResult(rc))
                  .map(IExperimentRun::getExperimentData)
                  .orElse(null);
        } else {
          // compare with latest result from another scenario
          compareRc =
              Optional.ofNullable(getLastResult(compareScenario, rc.getType()))
                  .map(IExperimentRun::getExperimentData)
                  .orElse(null);
        }
      } else {
        // The rc is fetched with getRCIfPresent, unlike the getRC calls elsewhere, and the checks
        // below only run when it returns an rc.
        Long compareResultRcId =
            Optional.ofNullable(request.getCompareResult())
                .flatMap(r -> Optional.ofNullable(request.getCompareResult().getId()).map(Long::valueOf))
                .orElse(null);
        throwConflictIf(
            Objects.equals(rcId, compareResultRcId),
                "Comparing the result with itself is prohibited.");
        if (Objects.nonNull(compareResultRcId)) {
          compareRc = experimentManager.getRCIfPresent(compareResultRcId);
        }
        if (null != compareRc) {
          throwConflictIf(
                  !Objects.equals(compareRc.getScenario().getId(), compareScenarioId),
                  "Compare result with id %d does not belong to compare scenario with id %d.",
                  compareResultRcId,
                  compareScenarioId);
          throwConflictIf(
                  !settings.getCompareWithPreviousResult() && rc.getType() != compareRc.getType(),
                  "Comparison of the results of experiments of different types (%s and %s) is prohibited.",
                  rc.getType().name(),
                  compareRc.getType().name());
        }
      }
      settings.setCompareResultRcId(
              Optional.ofNullable(compareRc).map(IModelObject::getId).orElse(null));
      settings.setCompareResultName(
              Optional.ofNullable(compareRc).map(IExperimentData::getName).orElse(null));
      Long compareResultOptionId =
              Optional.ofNullable(request.getCompareResultOption())
                      .flatMap(
                              r ->
                                      Optional.ofNullable(request.getCompareResultOption().getId()).map(Long::valueOf))
                      .orElse(null);
      // A result option is only checked and stored when both a compare result and an option id are
      // present. Otherwise the stored option stays as it is, and fixKpiSettingsDataInconsistencies
      // keeps it or picks a default.
      if (null != compareRc && null != compareResultOptionId) {
        ResultOption resultOption =
                getResultOption(rc.getType(), compareRc.getId(), locale, compareResultOptionId);
        throwNotFoundIf(null == resultOption, "Result option", compareResultOptionId);
        settings.setCompareResultOptionId(resultOption.getId());
        settings.setCompareResultOptionName(resultOption.getName());
      }
    }
    // Derived fields such as the status and the default result option are filled in before the
    // command is executed.
    fixKpiSettingsDataInconsistencies(settings, locale);
    commonManager.execute(command, requestedUsername);
    return mapKpiSettings(settings, rcId, locale);
  }

  @NotNull
  private ApiKpiDashboardSettings mapKpiSettings(
          @NotNull KpiSettings kpiSettings, @NotNull Long rcId, Locale locale) {
    // Maps settings to the API model and marks the compare scenario or result as removed when its
    // stored id no longer resolves. The result option and visible iteration are included only for
    // the four iteration-based types, and the similar-parameters flag only for Variation and
    // Comparison. The dashboard order list is included for every type.
    Scenario compareWithScenario = getScenario(kpiSettings.getCompareScenarioId());
    boolean compareScenarioRemoved =
            null != kpiSettings.getCompareScenarioId() && null == compareWithScenario;
    boolean compareResultRemoved =
            null != kpiSettings.getCompareResultRcId()
                    && !experimentManager.hasRC(kpiSettings.getCompareResultRcId());

    ApiKpiOption.ApiKpiOptionBuilder compareScenarioBuilder =
            ApiKpiOption.builder()
                    .id(
                            Optional.ofNullable(kpiSettings.getCompareScenarioId())
                                    .map(String::valueOf)
                                    .orElse(null))
                    .name(kpiSettings.getCompareScenarioName());
    if (compareScenarioRemoved) {
      compareScenarioBuilder.data(ApiKpiOptionData.builder().removed(true).build());
    }
    ApiKpiOption.ApiKpiOptionBuilder compareResultBuilder =
            ApiKpiOption.builder()
                    .id(
                            Optional.ofNullable(kpiSettings.getCompareResultRcId())
                                    .map(String::valueOf)
                                    .orElse(null))
                    .name(kpiSettings.getCompareResultName());
    if (compareResultRemoved) {
      compareResultBuilder.data(ApiKpiOptionData.builder().removed(true).build());
    }
    ApiKpiDashboardSettings.ApiKpiDashboardSettingsBuilder kpiSettingsBuilder =
            ApiKpiDashboardSettings.builder()
                    .showKpiValue(kpiSettings.getShowKpiValues())
                    .enableComparison(kpiSettings.getEnableComparison())
                    .compareScenario(compareScenarioBuilder.build())
                    .compareWithPreviousResult(kpiSettings.getCompareWithPreviousResult())
                    .compareResult(compareResultBuilder.build())
                    .expandedView(kpiSettings.getExpandedView())
                    .visibleMetricResultType(kpiSettings.getVisibleMetricResultType());
    IExperimentData rc = experimentManager.getRC(rcId);
    boolean isVariation = ExperimentType.VARIATION == rc.getType();
    boolean isComparison = ExperimentType.COMPARISON == rc.getType();
    boolean isNo = ExperimentType.NETWORK_OPTIMIZATION == rc.getType();
    boolean isCts = ExperimentType.COST_TO_SERVE == rc.getType();

    if (isVariation || isComparison || isNo || isCts) {
      if (isVariation || isComparison) {
        kpiSettingsBuilder.compareWithSimilarVariationParameterValues(
                kpiSettings.getCompareWithSimilarVariationParameterValues());
      }
      kpiSettingsBuilder.compareResultOption(
              ApiKpiOption.builder()
                      .id(
                              Optional.ofNullable(kpiSettings.getCompareResultOptionId())
                                      .map(String::valueOf)
                                      .orElse(null))
                      .name(kpiSettings.getCompareResultOptionName())
                      .build());
      if (null != kpiSettings.getVisibleIterationId()) {
        // The visible iteration is looked up among the rc's own options; an id that is no longer
        // there gives a null name.
        ResultOption resultOption =
                getResultOption(rc.getType(), rcId, locale, kpiSettings.getVisibleIterationId());
        kpiSettingsBuilder.visibleIteration(
                ApiKpiOption.builder()
                        .id(String.valueOf(kpiSettings.getVisibleIterationId()))
                        .name(Optional.ofNullable(resultOption).map(ResultOption::getName).orElse(null))
                        .build());
      }
    }
    kpiSettingsBuilder.orderMetricIdList(computeOrder(rcId));
    return kpiSettingsBuilder.build();
  }

  /**
   * Returns dashboard metric names in ascending order, one per distinct order value. When several
   * metrics share an order, such as one per iteration, only the first one's name is listed. Orders
   * {0: [Y, Z], 2: [X]} give [Y, X]. Null or empty names are skipped.
   */
  private List<String> computeOrder(@NotNull Long rcId) {
    return kpiMetricRepository.findByRcId(rcId).stream()
            .filter(m -> m.getDestination() != null)
            .filter(m -> m.getDestination().contains(DASHBOARD))
            .filter(m -> m.getOrder() != null)
            .collect(Collectors.groupingBy(KpiMetric::getOrder, TreeMap::new, Collectors.toList()))
            .values()
            .stream()
            .filter(r -> !r.isEmpty())
            .map(r -> r.get(0).getName())
            .filter(name -> name != null && !name.isEmpty())
            .toList();
  }

  private List<ResultOption> getResultOptions(
      @NotNull ExperimentType experimentType, @NotNull Long rcId, Locale locale) {
    // Returns the unfiltered options of an rc for the four iteration-based experiment types, and
    // null for every other type.
    boolean isVariation = ExperimentType.VARIATION == experimentType;
    boolean isComparison = ExperimentType.COMPARISON == experimentType;
    boolean isNo = ExperimentType.NETWORK_OPTIMIZATION == experimentType;
    boolean isCts = ExperimentType.COST_TO_SERVE == experimentType;

    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    if (!isVariation && !isComparison && !isNo && !isCts) {
      return null;
    }
    List<ResultOption> resultOptions;
    if (isVariation || isComparison) {
      resultOptions = getVariationResultOptions(rcId, experimentType, null, localizedMessages);
    }
    else if (isNo) {
      resultOptions = getOptimizationResultOptions(rcId, null, localizedMessages, ExperimentType.NETWORK_OPTIMIZATION);
    }
    else {
      resultOptions = getOptimizationResultOptions(rcId, null, localizedMessages, ExperimentType.COST_TO_SERVE);
    }
    return resultOptions;
  }

  @Nullable
  private ResultOption getResultOption(
      @NotNull ExperimentType experimentType,
      @NotNull Long rcId,
      Locale locale,
      @Nullable Long resultOptionId) {
    // Finds the option whose id equals resultOptionId; a null id, or an id with no match, gives
    // null.
    return Optional.ofNullable(resultOptionId)
        .map(
            id ->
                getResultOption(
                    experimentType,
                    rcId,
                    locale,
                    data ->
                        data.stream()
                            .filter(r -> Objects.equals(resultOptionId, r.getId()))
                            .findFirst()
                            .orElse(null)))
        .orElse(null);
  }

  @Nullable
  private ResultOption getResultOption(
      @NotNull ExperimentType experimentType,
      @NotNull Long rcId,
      Locale locale,
      @NotNull Function<List<ResultOption>, ResultOption> optionSelectionFunction) {
    // Applies the selection function to the full option list of the rc.
    return optionSelectionFunction.apply(getResultOptions(experimentType, rcId, locale));
  }

  private List<ResultOption> getVariationResultOptions(
      @NotNull Long rcId,
      @NotNull ExperimentType experimentType,
      String searchText,
      LocalizedMessages localizedMessages) {
    // Turns variation results into options. The result index becomes the option id stored in
    // settings, and the result's own id is kept as optionId. When searchText is not empty, options
    // are filtered by localized name; they are then sorted by index.
    boolean hasFilter = !StringUtils.isEmpty(searchText);
    return variationService.getVariationResult(rcId).stream()
        .map(
            r ->
                ResultOption.builder()
                    .id((long) r.getIndex())
                    .optionId(r.getId())
                    .name(localizedMessages.getComplexMessage(r.getReadabledName()))
                    .description(r.getDescription())
                    .experimentType(experimentType)
                    .build())
        .filter(r -> !hasFilter || StringUtils.containsIgnoreCase(r.getName(), searchText))
        .sorted(Comparator.comparing(ResultOption::getId))
        .toList();
  }

  private List<ResultOption> getOptimizationResultOptions(
          @NotNull Long rcId,
          String searchText,
          LocalizedMessages localizedMessages,
          ExperimentType experimentType) {
    // Builds options from the rc's optimization run. A missing run gives an empty list and a
    // warning, and a run whose class is not the experiment type's run class is a conflict. Each
    // option's description lists the names of the result's non-null facilities, or is null when
    // the result has no facilities.
    IExperimentRun<?> run = runManager.getRunByRcId(rcId);

    if (run == null) {
      log.warn("Run with rc id {} is not found.", rcId);
      return new ArrayList<>();
    }

    throwConflictIf(
            run.getClass() != experimentType.getRunClass(),
            "Run with rc id %d is not an " + experimentType.getShortName() + " run.",
            rcId);
    boolean hasFilter = !StringUtils.isEmpty(searchText);
    return ((IOptimizationRun<?, ?>) run)
            .getResults().stream()
            .map(
                    r -> {
                      OptimizationResultCommon optimizationResultCommon = (OptimizationResultCommon) r;
                      var facilities = optimizationResultCommon.getFacilityData();
                      return ResultOption.builder()
                              .id((long) r.getIndex())
                              .optionId(r.getId())
                              .name(localizedMessages.getComplexMessage(r.getReadabledName()))
                              .description(
                                      !facilities.isEmpty()
                                              ? facilities.stream()
                                              .filter(Objects::nonNull)
                                              .map(AFacilityData::getName)
                                              .collect(Collectors.joining(", "))
                                              : null)
                              .experimentType(experimentType)
                              .build();
                    })
            .filter(r -> !hasFilter || StringUtils.containsIgnoreCase(r.getName(), searchText))
            .sorted(Comparator.comparing(ResultOption::getId))
            .toList();
  }

  private void syncMetrics(
      @NotNull Long rcId,
      List<KpiMetric> metrics,
      KpiSettings settings,
      @NotNull ScenarioUnitConverter scenarioUnitConverter,
      boolean asynchronously,
      String requestedUsername) {
    // Passes each group of metrics to the creator for its metric type's experiment type, together
    // with the rc's metric type definitions limited to the types in that group. Groups without a
    // creator are left unsynced. The rc is loaded again by id.
    IExperimentData rc = experimentManager.getRC(rcId);
    metrics.stream()
        .collect(Collectors.groupingBy(m -> m.getMetricType().getExperimentType()))
        .values()
        .forEach(
            l -> {
              ExperimentType experiment = l.get(0).getMetricType().getExperimentType();
              KPIServiceMetricCreator metricsCreator = getMetricCreator(experiment);
              if (null != metricsCreator) {
                metricsCreator.syncMetrics(
                    l,
                    getMetricTypes(
                        rc,
                        l.stream().map(KpiMetric::getType).collect(Collectors.toSet()),
                        null,
                        false),
                    settings,
                    scenarioUnitConverter,
                    requestedUsername,
                    asynchronously);
              }
            });
  }

  @NotNull
  private Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap(
      @NotNull IExperimentData rc) {
    // Returns the default destinations per metric type name for the rc's experiment type. Types
    // without a table get an empty, modifiable map.
    if (rc.getType()
        .isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS)) {
      return KpiMetricTypeGFA.getDefaultDestinationsMap();
    } else if (rc.getType() == ExperimentType.NETWORK_OPTIMIZATION) {
      return KpiMetricTypeNO.getDefaultDestinationsMap();
    } else if (rc.getType()
        .isOneOf(
            ExperimentType.SIMULATION,
            ExperimentType.RISK_ANALYSIS,
            ExperimentType.VARIATION,
            ExperimentType.COMPARISON)) {
      return KpiMetricTypeSIM.getDefaultDestinationsMap(rc, null, true);
    } else if (ExperimentType.LAST_MILE_OPTIMIZATION == rc.getType()) {
      return KpiMetricTypeLMO.getDefaultDestinationsMap();
    } else if (ExperimentType.COST_TO_SERVE == rc.getType()) {
      return KpiMetricTypeCTS.getDefaultDestinationsMap();
    } else {
      return new HashMap<>();
    }
  }

  private Function<KpiMetricType, Boolean> getFilter(
          @Nullable Set<String> includeMetricsTypes, @Nullable Set<String> excludeMetricsTypes) {
    // Accepts a type when its name is in includeMetricsTypes, or that set is null, and is not in
    // excludeMetricsTypes, or that set is null. Include {A, B} with exclude {B} accepts only A.
    return t ->
            Optional.ofNullable(includeMetricsTypes).map(n -> n.contains(t.getName())).orElse(true)
                    && Optional.ofNullable(excludeMetricsTypes)
                    .map(n -> !n.contains(t.getName()))
                    .orElse(true);
  }

  @NotNull
  private List<? extends KpiMetricType> getMetricTypes(
          @NotNull IExperimentData rc,
          @Nullable Set<String> includeMetricsTypes,
          @Nullable Set<String> excludeMetricsTypes,
          boolean filterNotcollectable) {
    // Picks the metric type table for the rc's experiment type and applies the include and exclude
    // filter. filterNotcollectable is passed only to the simulation-family table. Any other
    // experiment type is rejected through throwInternal.
    if (rc.getType()
        .isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS)) {
      return KpiMetricTypeGFA.getList(getFilter(includeMetricsTypes, excludeMetricsTypes));
    } else if (rc.getType() == ExperimentType.NETWORK_OPTIMIZATION) {
      return KpiMetricTypeNO.getList(getFilter(includeMetricsTypes, excludeMetricsTypes), rc);
    } else if (rc.getType() == ExperimentType.COST_TO_SERVE) {
      return KpiMetricTypeCTS.getList(getFilter(includeMetricsTypes, excludeMetricsTypes), rc);
    } else if (rc.getType()
        .isOneOf(
            ExperimentType.SIMULATION,
            ExperimentType.RISK_ANALYSIS,
            ExperimentType.VARIATION,
            ExperimentType.COMPARISON)) {
      return KpiMetricTypeSIM.getList(
          rc,
          s ->
              Optional.ofNullable(includeMetricsTypes).map(n -> n.contains(s.getName())).orElse(true)
                  && Optional.ofNullable(excludeMetricsTypes)
                  .map(n -> !n.contains(s.getName()))
                  .orElse(true),
          filterNotcollectable);
    } else if (ExperimentType.LAST_MILE_OPTIMIZATION == rc.getType()) {
      return KpiMetricTypeLMO.getList(getFilter(includeMetricsTypes, excludeMetricsTypes));
    }
    throwInternal(true, "Unsupported experiment type: %s", rc.getType());
    return Collections.emptyList();
  }

  public List<? extends KpiMetricType> getRequestedMetricTypes(
      @NotNull Long rcId, @NotNull List<String> requestedTypesNames) {
    // Resolves names to the rc's metric types. The names are copied into a set first, so repeats
    // do not count as unknown. A request [A, B, B, Q] where only A and B exist has 3 distinct
    // names against 2 types and fails with "Unknown types: Q".
    IExperimentData rc = experimentManager.getRC(rcId);
    HashSet<String> requestedTypesNamesSet = new HashSet<>(requestedTypesNames);
    var types = getMetricTypes(rc, requestedTypesNamesSet, null, false);
    if (requestedTypesNamesSet.size() > types.size()) {
      Set<String> knownTypes =
          types.stream().map(KpiMetricType::getName).collect(Collectors.toSet());

      throwInternal(
          true,
          "Unknown types: %s",
          requestedTypesNamesSet.stream()
              .filter(n -> !knownTypes.contains(n))
              .collect(Collectors.joining(", ")));
    }
    return types;
  }

  private boolean hasRun(@Nullable Long rcId) {
    // False for a null rc id, without asking runManager.
    return null != rcId && runManager.hasRun(rcId);
  }

  @Nullable
  private KPIServiceMetricCreator getMetricCreator(@NotNull ExperimentType experimentType) {
    // Maps experiment types to their metric creator. Network Optimization and Cost-to-Serve share
    // one creator, as do Variation and Comparison, and GFA and GFA_WITH_ROADS. Other types get
    // null, and addMetricsInternal and syncMetrics skip those groups.
    return switch (experimentType) {
      case VARIATION, COMPARISON -> kpiServiceVariationMetricCreator;
      case SIMULATION -> kpiServiceSIMMetricCreator;
      case RISK_ANALYSIS -> kpiServiceRiskAnalysisMetricCreator;
      case GFA, GFA_WITH_ROADS -> kpiServiceGFAMetricCreator;
      case NETWORK_OPTIMIZATION, COST_TO_SERVE -> kpiServiceNOMetricCreator;
      case LAST_MILE_OPTIMIZATION -> kpiServiceLMOMetricCreator;
      default -> null; // for unknown for now experiments we will not calculate metrics
    };
  }

  private ApiKpiMetric toApiKpiMetric(
      @NotNull KpiMetricType kpiMetricType, LocalizedMessages localizedMessages) {
    // The API id is the metric type name, while the name and the statistic type id are localized
    // through LocalizedMessages.
    return ApiKpiMetric.builder()
        .id(kpiMetricType.getName())
        .name(localizedMessages.getComplexMessage(kpiMetricType.getName()))
        .statisticTypeId(
            localizedMessages.getComplexMessage(mapValueType(kpiMetricType.getValueType()).id))
        .lessIsBetter(kpiMetricType.isLessIsBetter())
        .statisticsType(mapValueType(kpiMetricType.getValueType()))
        .build();
  }

  /**
   * One selectable iteration of a result. id is the iteration index that settings store as
   * compareResultOptionId or visibleIterationId, optionId is the underlying result's id, and
   * experimentType is the type the option was built for.
   */
  @Data
  @Builder
  @AllArgsConstructor
  private static class ResultOption {
    private Long id;
    private Long optionId;
    private String name;
    private String description;

    private ExperimentType experimentType;
  }
}
