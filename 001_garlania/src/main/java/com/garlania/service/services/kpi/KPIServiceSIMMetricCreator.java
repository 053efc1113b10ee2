/*
 * Builds one SINGLE KPI metric for each simulation-type statistic, and reads its value as the
 * accumulated value of a temporary chart registered on the run's statistics container. The class
 * listens to the simulation execution manager and keeps a concurrent set of RC ids that sit
 * between a save-started step and its save-finished step. That set, together with whether an
 * executor exists, decides if an experiment counts as finished. While a simulation runs or is
 * paused, the executing experiment's container is read without loading stored items, and
 * syncMetrics marks the metrics not loaded and detaches them. Once the experiment is finished, the
 * inherited container lookup is used and the items are loaded before reading.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricLoadStatus;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeSIM;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.execution.AExecutionManager;
import com.garlania.service.execution.IExecutionListener;
import com.garlania.service.execution.IExecutor;
import com.garlania.service.execution.executors.SimExecutor;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.GenericState;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.kpi.KPIMetricRepository;
import com.garlania.service.services.ExecutionService;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class KPIServiceSIMMetricCreator extends KPIServiceMetricCreator implements IExecutionListener {
    private final ContainerStatisticsManager containerStatisticsManager;
    /**
     * Supplies the executor and the executing experiment for an RC id; an existing executor on its
     * own makes the run count as unfinished.
     */
    private final ExecutionService executionService;
    // RC ids whose results or statistics are currently being saved
    private final Set<Long> savingResultsRCids = ConcurrentHashMap.newKeySet();

    public KPIServiceSIMMetricCreator(final RunManager runManager,
                                      final ExperimentManager experimentManager,
                                      final KpiMetricToApiMapper kpiMetricToApiMapper,
                                      final ContainerStatisticsManager containerStatisticsManager,
                                      final KPIServiceValueEvaluator kpiServiceValueEvaluator,
                                      final ExecutionService executionService,
                                      final KPIMetricRepository kpiMetricRepository,
                                      final EntityManager entityManager,
                                      final Map<ExperimentType, AExecutionManager<?, ?>> executionManagers) {
        super(runManager, experimentManager, kpiMetricRepository, entityManager, kpiMetricToApiMapper, kpiServiceValueEvaluator);
        this.containerStatisticsManager = containerStatisticsManager;
        this.executionService = executionService;
        // Registering here means stateUpdated sees simulation state changes from the moment the
        // bean is created. The injected map must contain a SIMULATION entry, otherwise this line
        // throws a NullPointerException.
        executionManagers.get(ExperimentType.SIMULATION).addListener(this);
    }

    @Override
    @NotNull
    public List<KpiMetric> createMetrics(@NotNull final KpiSettings kpiSettings,
                                         @NotNull final ScenarioUnitConverter scenarioUnitConverter,
                                         @NotNull final List<? extends KpiMetricType> types,
                                         @NotNull final String requestedUsername,
                                         @NotNull final LocalizedMessages localizedMessages,
                                         final boolean isAsynchronously,
                                         final boolean shouldLoadValues,
                                         @NotNull final Locale locale) {
        final Long rcId = kpiSettings.getRcId();
        final IContainer container = getContainer(rcId);
        final Settings statisticsSettings = getStatisticsSettings(rcId);
        // Exactly one SINGLE metric per SIM type, with no iteration id; every other type is
        // dropped.
        final List<KpiMetric> metrics = types.stream()
                .filter(t -> t instanceof KpiMetricTypeSIM)
                .map(t -> (KpiMetricTypeSIM) t)
                .map(t -> createKpiMetric(kpiSettings, KpiMetricResultType.SINGLE, t, null,
                        null, statisticsSettings, container))
                .toList();
        if (shouldLoadValues) {
            loadValues(types, metrics, kpiSettings, scenarioUnitConverter, requestedUsername, isAsynchronously);
        }

        return metrics;
    }

    @Override
    protected boolean shouldCreateCompareMetrics(@NotNull final KpiMetric metric,
                                                 @NotNull final KpiSettings kpiSettings,
                                                 @Nullable final IExperimentRun<?> compareRun) {
        // Comparison needs it to be enabled, a compare run, and no existing compare metric for the
        // compare RC id; option ids play no part.
        return kpiSettings.getEnableComparison()
                && null != compareRun
                && !metric.hasCompareMetric(kpiSettings.getCompareResultRcId());
    }

    @Override
    protected Number getValue(@NotNull final KpiMetric metric,
                              @NotNull final KpiMetricType type,
                              @Nullable final IContainer container,
                              @Nullable final IExperimentRun<?> run) {
        // The metric's RC id selects the statistic, and the run argument is ignored.
        return getValueInternal(metric.getRcId(), type, container);
    }

    @Override
    protected Number getCompareValue(@NotNull final KpiMetric metric,
                                     @NotNull final KpiMetricType type,
                                     @NotNull final Long compareRcId,
                                     @NotNull final Long compareIterationId,
                                     @Nullable final IContainer container,
                                     @Nullable final IExperimentRun<?> run,
                                     @Nullable final Map<Long, Double> productIdToAdditionalUnitConversionFactor) {
        // Reads the compare RC's statistic from the same container that was passed in; the
        // iteration id and the conversion factors are ignored.
        return getValueInternal(compareRcId, type, container);
    }

    private Number getValueInternal(@NotNull final Long rcId,
                                    @NotNull final KpiMetricType type,
                                    @Nullable final IContainer container) {
        // A missing container or a type that is not a SIM type gives null.
        if (null == container
                || !(type instanceof final KpiMetricTypeSIM simType)) {
            return null;
        }

        // The lock on the shared container keeps registering, reading and clearing the temporary
        // chart from interleaving with other callers.
        synchronized (container) {
            final ChartData chartData = buildTempChartData(simType, rcId);
            final boolean isExperimentFinished = isExperimentFinished(rcId);
            // Stored items are loaded only for a container with an id whose experiment is
            // finished; while the experiment is running or saving, the container is read as it
            // stands.
            if (null != container.getId() && isExperimentFinished) {
                containerStatisticsManager.loadItemsInto(container, chartData.getRequiredStatisticsNames());
            }
            chartData.register(container);

            Number value = null;
            // Only the first drawable is read, and with no drawables the value stays null.
            if (chartData.getDrawables().size() > 0) {
                final IDrawable drawable = chartData.getDrawables().get(0);

                value = drawable.getAccumulativeValue(container.getTime());
            }
            chartData.clear();

            return value;
        }
    }

    @NotNull
    private ChartData buildTempChartData(@NotNull final KpiMetricTypeSIM type,
                                         @NotNull final Long rcId) {
        final ChartData chartData = new ChartData(ChartType.TABLE);
        // Built like the risk-analysis chart, except the detail-key list is empty instead of
        // holding the replication key.
        chartData.setId(0L);
        chartData.setName("i18n-StatisticsChartLegend_Preview");
        chartData.setAccumulative(true);
        chartData.setDetailKeys(new ArrayList<>());
        chartData.reSetShown();

        final Settings statisticsSettings = getStatisticsSettings(rcId);
        final IStatistics statistic = statisticsSettings.getStatistic(type.getName());
        ManagerException.throwNotFoundIf(null == statistic, "Statistics", type.getName());
        chartData.addStatistics(statistic);
        if (chartData.getStatistics().stream().anyMatch(s -> s.getValueType() == ValueType.CustomTable)) {
            chartData.setChartType(ChartType.CUSTOM_TABLE);
        }

        return chartData;
    }

    @Override
    @NotNull
    public List<KpiMetric> syncMetrics(@NotNull final List<KpiMetric> metrics,
                                       @NotNull final List<? extends KpiMetricType> types,
                                       @NotNull final KpiSettings kpiSettings,
                                       @NotNull final ScenarioUnitConverter scenarioUnitConverter,
                                       @NotNull final String requestedUsername,
                                       final boolean isAsynchronously) {
        // For an unfinished experiment every metric is set to NOT_LOADED and then detached from
        // the entity manager, so JPA no longer tracks later changes to them. Whether the
        // experiment is unfinished is passed as the last argument to the inherited loader.
        final boolean isExperimentFinished = isExperimentFinished(kpiSettings.getRcId());
        if (!isExperimentFinished) {
            metrics.forEach(m -> m.setLoadStatus(KpiMetricLoadStatus.NOT_LOADED));
            metrics.forEach(entityManager::detach);
        }

        return loadValuesInternal(types, metrics, kpiSettings, scenarioUnitConverter,
                requestedUsername, isAsynchronously, !isExperimentFinished);
    }

    @Override
    protected IContainer getContainer(@NotNull final Long rcId) {
        // Returns null for an RC id the experiment manager does not know. A SimExecutor in RUNNING
        // or PAUSE state supplies the executing experiment's result container. Any other executor
        // or state, no executor, or no executing experiment falls back to the inherited lookup.
        return experimentManager.hasRC(rcId) ? Optional.ofNullable(executionService.getExecutor(rcId))
                .filter(e -> e instanceof SimExecutor)
                .filter(e -> e.getState().getGenericState().isOneOf(GenericState.RUNNING, GenericState.PAUSE))
                .map(e -> Optional.ofNullable(executionService.getExperiment(rcId))
                        .map(ex -> ex.getResult().getStatisticsContainer())
                        .orElse(super.getContainer(rcId)))
                .orElse(super.getContainer(rcId)) : null;
    }

    /**
     * Finished means there is no executor for the RC id and no save is in progress. For example,
     * between SAVE_RESULT_STARTED and SAVE_RESULT_FINISHED this returns false even after the
     * executor is gone.
     */
    private boolean isExperimentFinished(@NotNull final Long rcId) {
        if (null != executionService.getExecutor(rcId)) {
            return false;
        }

        return !savingResultsRCids.contains(rcId);
    }

    @Override
    public void stateUpdated(final IExperimentData iExperimentData,
                             final ExecutionState s,
                             final String username) {
        // Save-started steps add an id to the set and the matching finished steps remove it.
        // Statistics steps use the id of the executor's run data instead of the passed data, and
        // change nothing when no executor is found; all other steps are ignored.
        switch (s.getStep()) {
            case SAVE_RESULT_STARTED -> savingResultsRCids.add(iExperimentData.getId());
            case SAVE_STATISTICS_STARTED -> {
                final IExecutor executor = executionService.getExecutor(iExperimentData);
                if (null != executor) {
                    savingResultsRCids.add(executor.getExperimentRun().getExperimentData().getId());
                }
            }
            case SAVE_STATISTICS_FINISHED -> {
                final IExecutor executor = executionService.getExecutor(iExperimentData);
                if (null != executor) {
                    savingResultsRCids.remove(executor.getExperimentRun().getExperimentData().getId());
                }
            }
            case SAVE_RESULT_FINISHED -> savingResultsRCids.remove(iExperimentData.getId());
            default -> {
            }
        }
    }

    /**
     * Scenario, progress, statistics and model-time updates do not affect this creator, so these
     * callbacks are empty.
     */
    @Override
    public void scenarioStateUpdated(final IExperimentData iExperimentData,
                                     final String username) {

    }

    @Override
    public void progressUpdated(final IExperimentData iExperimentData,
                                final String username) {

    }

    @Override
    public void statisticsUpdated(final IExperimentData iExperimentData,
                                  final String username) {

    }

    @Override
    public void modelTimeUpdated(final IExperimentData iExperimentData,
                                 final String username) {

    }
}
