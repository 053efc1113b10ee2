/*
 * Builds KPI metrics for risk-analysis results, summarising each simulation-type statistic as a
 * minimum, a maximum and a mean. When the RC id has a container, each SIM type yields three
 * metrics. Without a container, template metrics are returned for the aggregated result types,
 * with no statistics settings or container attached. A value is computed by building a temporary
 * table chart for the statistic, broken down by the replication detail key, and loading the
 * statistic items into the container. The chart is then registered, each drawable's accumulated
 * value at the container time is read, and the numbers are aggregated according to the metric's
 * result type.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeSIM;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class KPIServiceRiskAnalysisMetricCreator extends KPIServiceMetricCreator {
    /**
     * Loads the statistic items a chart needs into the container before the chart is registered on
     * it.
     */
    private final ContainerStatisticsManager containerStatisticsManager;

    public KPIServiceRiskAnalysisMetricCreator(final RunManager runManager,
                                               final ExperimentManager experimentManager,
                                               final KpiMetricToApiMapper kpiMetricToApiMapper,
                                               final ContainerStatisticsManager containerStatisticsManager,
                                               final KPIServiceValueEvaluator kpiServiceValueEvaluator,
                                               final KPIMetricRepository kpiMetricRepository,
                                               final EntityManager entityManager) {
        super(runManager, experimentManager, kpiMetricRepository, entityManager,
                kpiMetricToApiMapper, kpiServiceValueEvaluator);
        this.containerStatisticsManager = containerStatisticsManager;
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
        // With no container no value can be computed, so shouldLoadValues is not consulted and the
        // template metrics are returned instead.
        if (null == container) {
            return getTemplateMetrics(kpiSettings, scenarioUnitConverter, types);
        }

        final Settings statisticsSettings = getStatisticsSettings(rcId);
        // Each SIM type gives exactly three metrics in the order MIN, MAX, MEAN, and other types
        // are skipped, so 2 SIM types give 6 metrics.
        final List<KpiMetric> metrics = types.stream()
                .filter(t -> t instanceof KpiMetricTypeSIM)
                .map(t -> (KpiMetricTypeSIM) t)
                .flatMap(t -> Stream.of(
                        createKpiMetric(kpiSettings, KpiMetricResultType.MIN, t, null,
                                null, statisticsSettings, container),
                        createKpiMetric(kpiSettings, KpiMetricResultType.MAX, t, null,
                                null, statisticsSettings, container),
                        createKpiMetric(kpiSettings, KpiMetricResultType.MEAN, t, null,
                                null, statisticsSettings, container)
                ))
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
        // Only the compare run and the compare RC id matter here; no compare option id is checked.
        return kpiSettings.getEnableComparison()
                && null != compareRun
                && !metric.hasCompareMetric(kpiSettings.getCompareResultRcId());
    }

    @Override
    protected Number getValue(@NotNull final KpiMetric metric,
                              @NotNull final KpiMetricType type,
                              @Nullable final IContainer container,
                              @Nullable final IExperimentRun<?> run) {
        // The metric's own RC id selects which statistics settings supply the statistic; the run
        // argument is not used.
        return getValueInternal(metric.getRcId(), type, metric.getResultType(), container);
    }

    @Override
    protected Number getCompareValue(@NotNull final KpiMetric metric,
                                     @NotNull final KpiMetricType type,
                                     @NotNull final Long compareRcId,
                                     @NotNull final Long compareIterationId,
                                     @Nullable final IContainer container,
                                     @Nullable final IExperimentRun<?> run,
                                     @Nullable final Map<Long, Double> productIdToAdditionalUnitConversionFactor) {
        // The compare RC id is used for the statistic lookup, but the container read is the one
        // passed in; the iteration id and the conversion factors are not used.
        return getValueInternal(compareRcId, type, metric.getResultType(), container);
    }

    private Number getValueInternal(@NotNull final Long rcId,
                                    @NotNull final KpiMetricType type,
                                    @NotNull final KpiMetricResultType resultType,
                                    @Nullable final IContainer container) {
        // A missing container or a type that is not a SIM type yields null, which leaves the
        // metric without a value.
        if (null == container
                || !(type instanceof final KpiMetricTypeSIM simType)) {
            return null;
        }

        // Holding the container's lock makes loading, registering, reading and clearing one step,
        // because the temporary chart is attached to a container that other callers share.
        synchronized (container) {
            final ChartData chartData = buildTempChartData(simType, rcId);
            containerStatisticsManager.loadItemsInto(container, chartData.getRequiredStatisticsNames());
            chartData.register(container);
            // Produces one number per drawable of the chart, each being the drawable's accumulated
            // value at the container's current time.
            final double[] values = chartData.getDrawables().stream()
                    .map(d -> d.getAccumulativeValue(container.getTime()))
                    .mapToDouble(Double::doubleValue)
                    .toArray();
            // The chart is cleared as soon as the values have been copied into the array, while
            // the lock is still held.
            chartData.clear();

            // An empty array gives an empty OptionalDouble and therefore null. For the values 2, 4
            // and 9, MIN gives 2.0, MAX gives 9.0 and MEAN gives 5.0. Any other result type, such
            // as SINGLE, gives null.
            return switch (resultType) {
                case MIN -> getDouble(DoubleStream.of(values).min());
                case MAX -> getDouble(DoubleStream.of(values).max());
                case MEAN -> getDouble(DoubleStream.of(values).average());
                default -> null;
            };
        }
    }

    @NotNull
    private List<KpiMetric> getTemplateMetrics(@NotNull final KpiSettings kpiSettings,
                                               @NotNull final ScenarioUnitConverter scenarioUnitConverter,
                                               @NotNull final List<? extends KpiMetricType> types) {
        // Makes one metric for every aggregated result type of each SIM type, passing null for
        // both the statistics settings and the container.
        return types.stream()
                .filter(t -> t instanceof KpiMetricTypeSIM)
                .map(t -> (KpiMetricTypeSIM) t)
                .flatMap(t -> KpiMetricResultType.aggregatedTypes().stream()
                        .map(resultType -> createKpiMetric(kpiSettings, resultType, t, null,
                                null, null, null)))
                .toList();
    }

    @Nullable
    private Double getDouble(final OptionalDouble optionalDouble) {
        if (optionalDouble.isPresent()) {
            return optionalDouble.getAsDouble();
        }

        return null;
    }

    @NotNull
    private ChartData buildTempChartData(@NotNull final KpiMetricTypeSIM type,
                                         @NotNull final Long rcId) {
        final ChartData chartData = new ChartData(ChartType.TABLE);
        chartData.setId(0L);
        chartData.setName("i18n-StatisticsChartLegend_Preview");
        chartData.setAccumulative(true);
        chartData.setDetailKeys(List.of(StatisticsKeys.REPLICATION));
        chartData.reSetShown();

        final Settings statisticsSettings = getStatisticsSettings(rcId);
        final IStatistics statistic = statisticsSettings.getStatistic(type.getName());
        ManagerException.throwNotFoundIf(null == statistic, "Statistics", type.getName());
        chartData.addStatistics(statistic);
        // A statistic whose value type is CustomTable switches the chart to the custom-table chart
        // type.
        if (chartData.getStatistics().stream().anyMatch(s -> s.getValueType() == ValueType.CustomTable)) {
            chartData.setChartType(ChartType.CUSTOM_TABLE);
        }

        return chartData;
    }
}
