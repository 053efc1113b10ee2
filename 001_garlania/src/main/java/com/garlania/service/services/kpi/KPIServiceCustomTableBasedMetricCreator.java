/*
 * Computes KPI metric values for metric types that carry their own value function over custom
 * tables. Each call packs the shared table helper, container, run, type, an iteration id and the
 * type's initial filters into a KpiMetricGetValueInput and applies the type's function to it. The
 * current value uses the metric's own iteration. The compare value uses the compare iteration,
 * adds per-product conversion factors and marks the input as a compare calculation. Any other
 * metric type yields null, and product-flow compare values skip the superclass unit conversion.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricGetValueInput;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeCustomTableBased;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.Settings;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import jakarta.persistence.EntityManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class KPIServiceCustomTableBasedMetricCreator extends KPIServiceMetricCreator {

    /**
     * Passed into every value input built here; the type's value function reaches the custom
     * tables through it.
     */
    protected final KPIServiceCustomTableHelper kpiServiceCustomTableHelper;

    public KPIServiceCustomTableBasedMetricCreator(
            RunManager runManager,
            ExperimentManager experimentManager,
            KpiMetricToApiMapper kpiMetricToApiMapper,
            KPIServiceCustomTableHelper kpiServiceCustomTableHelper,
            KPIServiceValueEvaluator kpiServiceValueEvaluator,
            KPIMetricRepository kpiMetricRepository,
            EntityManager entityManager
    ) {
        super(runManager, experimentManager, kpiMetricRepository, entityManager, kpiMetricToApiMapper, kpiServiceValueEvaluator);
        this.kpiServiceCustomTableHelper = kpiServiceCustomTableHelper;
    }

    @Override
    protected Number getValue(@NotNull KpiMetric metric, @NotNull KpiMetricType type, @Nullable IContainer container, @Nullable IExperimentRun<?> run) {
        // Only custom-table-based types have a value function to apply; any other type falls
        // through to null.
        if (type instanceof KpiMetricTypeCustomTableBased customTableBasedType) {
            // The current value reads the metric's own iteration and leaves calculateType and the
            // conversion factors unset, so the builder's defaults apply.
            return customTableBasedType.getValueFunction().apply(
                    KpiMetricGetValueInput
                            .builder()
                            .helper(kpiServiceCustomTableHelper)
                            .container(container)
                            .run(run)
                            .type(customTableBasedType)
                            .iterationId(metric.getIterationId())
                            .initialFilters(customTableBasedType.getInitialFilters())
                            .build()
            );
        }
        return null;
    }

    @Override
    protected Number getCompareValue(@NotNull KpiMetric metric, @NotNull KpiMetricType type, @NotNull Long compareRcId, @NotNull Long compareIterationId, @Nullable IContainer container, @Nullable IExperimentRun<?> run, @Nullable Map<Long, Double> productIdToAdditionalUnitConversionFactor) {
        // compareRcId is not placed into the input; the compare data is selected through
        // compareIterationId and the given run and container.
        if (type instanceof KpiMetricTypeCustomTableBased customTableBasedType) {
            return customTableBasedType.getValueFunction().apply(
                    KpiMetricGetValueInput
                            .builder()
                            .helper(kpiServiceCustomTableHelper)
                            .container(container)
                            .run(run)
                            .type(customTableBasedType)
                            .iterationId(compareIterationId)
                            .initialFilters(customTableBasedType.getInitialFilters())
                            .productIdToAdditionalUnitConversionFactor(productIdToAdditionalUnitConversionFactor)
                            .calculateType(KpiMetricGetValueInput.CalculateType.COMPARE_VALUE)
                            .build()
            );
        }
        return null;
    }

    @Override
    protected Number convertCompareValueToKpiMetricUnit(
            @NotNull KpiMetric kpiMetric,
            @NotNull Double compareMetricValue,
            @NotNull ScenarioUnitConverter scenarioUnitConverter,
            @NotNull IExperimentData rc,
            @NotNull Settings compareStatisticsSettings) {
        if (kpiMetric.getMetricType() instanceof KpiMetricTypeCustomTableBased customTableBasedType) {
            // Product-flow compare values are returned exactly as computed, with no scenario unit
            // conversion applied.
            if (customTableBasedType.isProductFlowMetric()) {
                return compareMetricValue;
            }
        }

        // Every other case, including metrics whose type is not custom-table-based, uses the
        // superclass conversion.
        return super.convertCompareValueToKpiMetricUnit(kpiMetric, compareMetricValue, scenarioUnitConverter, rc, compareStatisticsSettings);
    }

}
