/*
 * Builds KPI metrics for optimization runs, on top of the custom-table-based creator it extends.
 * For the run found by the settings' RC id, it collects the result indices in sorted order as
 * iteration ids. It then makes one SINGLE metric for each custom-table-based type and each
 * iteration, all sharing a container and statistics settings that are looked up once for the run.
 * Values are loaded through the inherited loading path only when the caller asks for it.
 * Comparison metrics need comparison to be on, a compare run, a compare option id, and no existing
 * compare metric for that RC id and option id.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.no.IOptimizationRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeCustomTableBased;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.Settings;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class KPIServiceNOMetricCreator extends KPIServiceCustomTableBasedMetricCreator {
    /**
     * Hands every collaborator to the custom-table-based parent unchanged; this class keeps no
     * fields of its own.
     */
    public KPIServiceNOMetricCreator(final RunManager runManager,
                                     final ExperimentManager experimentManager,
                                     final KpiMetricToApiMapper kpiMetricToApiMapper,
                                     final KPIServiceCustomTableHelper kpiServiceCustomTableHelper,
                                     final KPIServiceValueEvaluator kpiServiceValueEvaluator,
                                     final KPIMetricRepository kpiMetricRepository,
                                     final EntityManager entityManager) {
        super(runManager, experimentManager, kpiMetricToApiMapper, kpiServiceCustomTableHelper,
                kpiServiceValueEvaluator, kpiMetricRepository, entityManager);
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
        // The container, statistics settings and run are fetched once per call, and every metric
        // built below reuses them.
        final Long rcId = kpiSettings.getRcId();
        final IContainer container = getContainer(rcId);
        final Settings statisticsSettings = getStatisticsSettings(rcId);
        final IExperimentRun<?> run = runManager.getRunByRcId(rcId);
        // One metric per optimization iteration; a single iteration 0 when there is no run
        final List<Long> iterationIds = Optional.ofNullable(run)
                .map(r -> ((IOptimizationRun<?, ?>) r).getResults().stream()
                        .map(r1 -> (long) r1.getIndex())
                        .sorted()
                        .toList())
                .orElse(List.of(0L));

        // Types that are not custom-table-based are dropped without error. Each remaining type is
        // crossed with every iteration id, so 2 types and results with indices 3, 1 and 2 give 6
        // metrics, grouped by type, with iterations 1, 2, 3 inside each group.
        final List<KpiMetric> metrics = types.stream()
                .filter(t -> t instanceof KpiMetricTypeCustomTableBased)
                .map(t -> (KpiMetricTypeCustomTableBased) t)
                .flatMap(t -> iterationIds.stream()
                        .map(iterationId -> createKpiMetric(kpiSettings, KpiMetricResultType.SINGLE, t,
                                iterationId, null, statisticsSettings, container)))
                .toList();

        // When values are not requested, the metrics come back just as createKpiMetric built them.
        if (shouldLoadValues) {
            loadValues(types, metrics, kpiSettings, scenarioUnitConverter, requestedUsername, isAsynchronously);
        }

        return metrics;
    }

    @Override
    protected boolean shouldCreateCompareMetrics(@NotNull final KpiMetric metric,
                                                 @NotNull final KpiSettings kpiSettings,
                                                 @Nullable final IExperimentRun<?> compareRun) {
        // Unlike the simulation creators, a compare option id must be present, and the
        // existing-compare check is keyed on both the compare RC id and that option id.
        return kpiSettings.getEnableComparison()
                && null != compareRun
                && null != kpiSettings.getCompareResultOptionId()
                && !metric.hasCompareMetric(kpiSettings.getCompareResultRcId(), kpiSettings.getCompareResultOptionId());
    }
}
