/*
 * Creates KPI metrics for the custom-table-based metric types of a request, skipping every other
 * type. Each kept type becomes one metric with the SINGLE result type, built by the inherited
 * createKpiMetric from the container and statistics settings of the settings' run config id. The
 * inherited loadValues fills in values only when requested. Comparison metrics are allowed only
 * when comparison is enabled, a compare run is present and the metric does not already hold one
 * for the compare result id.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.IExperimentRun;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class KPIServiceLMOMetricCreator extends KPIServiceCustomTableBasedMetricCreator {

    /**
     * Forwards every collaborator unchanged to the base class, which owns and uses them.
     */
    public KPIServiceLMOMetricCreator(
            RunManager runManager,
            ExperimentManager experimentManager,
            KpiMetricToApiMapper kpiMetricToApiMapper,
            KPIServiceCustomTableHelper kpiServiceCustomTableHelper,
            KPIServiceValueEvaluator kpiServiceValueEvaluator,
            KPIMetricRepository kpiMetricRepository,
            EntityManager entityManager
    ) {
        super(runManager, experimentManager, kpiMetricToApiMapper, kpiServiceCustomTableHelper, kpiServiceValueEvaluator, kpiMetricRepository, entityManager);
    }

    @NotNull
    @Override
    public List<KpiMetric> createMetrics(@NotNull final KpiSettings kpiSettings,
                                         @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                         @NotNull final List<? extends KpiMetricType> types,
                                         @NotNull final String requestedUsername,
                                         @NotNull final LocalizedMessages localizedMessages,
                                         final boolean isAsynchronously,
                                         boolean shouldLoadValues,
                                         @NotNull Locale locale) {

        // The container and statistics settings are resolved once and reused for all metrics built
        // in this call.
        final Long rcId = kpiSettings.getRcId();
        final IContainer container = getContainer(rcId);
        final Settings statisticsSettings = getStatisticsSettings(rcId);
        // Types other than custom-table based ones yield no metric, so fewer metrics than types
        // may be returned.
        final List<KpiMetric> metrics = types.stream()
                .filter(t -> t instanceof KpiMetricTypeCustomTableBased)
                .map(t -> (KpiMetricTypeCustomTableBased)t)
                .map(t -> createKpiMetric(kpiSettings, KpiMetricResultType.SINGLE, t, null,null, statisticsSettings, container))
                .toList();
        // Without this flag the metrics come back without values; loadValues receives the full
        // types list, not only the kept ones.
        if(shouldLoadValues) {
            loadValues(types, metrics, kpiSettings, scenarioUnitConverter, requestedUsername, isAsynchronously);
        }
        return metrics;
    }

    @Override
    protected boolean shouldCreateCompareMetrics(@NotNull final KpiMetric metric,
                                                 @NotNull final KpiSettings kpiSettings,
                                                 @Nullable final IExperimentRun<?> compareRun) {
        // All three checks must pass, e.g. an existing compare metric for the compare result id
        // prevents creating another.
        return kpiSettings.getEnableComparison() && null != compareRun && !metric.hasCompareMetric(kpiSettings.getCompareResultRcId());
    }

}
