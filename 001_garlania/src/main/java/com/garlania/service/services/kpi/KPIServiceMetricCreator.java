/*
 * Computes KPI metric values and their comparison values for a result configuration (RC), and
 * hands the work to a value evaluator. Subclasses decide which metrics exist and how raw and
 * comparison numbers are read. The shared code looks up the run, its statistics container and an
 * optional compare run, groups the metrics by type, and submits one evaluator operation per group.
 * Each operation reloads or filters its metrics and calculates those that are not loaded or that
 * need a compare metric. A follow-up step then refreshes the caller's objects or copies values
 * onto them. Compare values are converted into the RC's unit, and their percentage difference
 * comes from comparePercent.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricCompare;
import com.garlania.data.kpi.KpiMetricLoadStatus;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricStatus;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeCustomTableBased;
import com.garlania.data.kpi.KpiMetricUnit;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.kpi.KpiUnitConversionException;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.KpiStatistics;
import com.garlania.data.statistics.ResultBasedKpiStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.util.TransactionUtil;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Spring component and abstract base: subclasses implement createMetrics, getValue,
 * getCompareValue and shouldCreateCompareMetrics, and the Lombok constructor takes all six final
 * fields.
 */
@RequiredArgsConstructor
@Component
@Slf4j
public abstract class KPIServiceMetricCreator {

    protected final RunManager runManager;
    protected final ExperimentManager experimentManager;
    /**
     * Used only inside evaluator operations to load metrics by id. In async mode it supplies fresh
     * copies; in sync mode it shows which metrics still exist in storage.
     */
    private final KPIMetricRepository kpiMetricRepository;
    /**
     * Refreshes managed metric entities so they show stored state. refreshMetrics skips metrics
     * that have no id or are not managed by this persistence context.
     */
    protected final EntityManager entityManager;
    protected final KpiMetricToApiMapper kpiMetricToApiMapper;
    /**
     * Receives each calculation as a pair of callbacks, a calculation returning a
     * MetricsUpdateResult and a follow-up consuming it, keyed by project, scenario, RC and
     * operation id.
     */
    protected final KPIServiceValueEvaluator kpiServiceValueEvaluator;

    /**
     * Builds the metrics for the given types. Implementations can fill values through loadValues
     * (deferred when asynchronous) or syncMetrics.
     */
    @NotNull
    public abstract List<KpiMetric> createMetrics(
            @NotNull KpiSettings kpiSettings,
            @NotNull ScenarioUnitConverter scenarioUnitConverter,
            @NotNull List<? extends KpiMetricType> types,
            @NotNull String requestedUsername,
            @NotNull LocalizedMessages messages,
            boolean isAsynchronously,
            boolean runAnyway,
            @NotNull Locale locale
    );

    /**
     * Creates value for metric
     */
    protected boolean createValues(@NotNull KpiSettings kpiSettings,
                                   @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                   Settings compareStatisticsSettings,
                                   KpiMetricType type,
                                   KpiMetric metric,
                                   @NotNull IExperimentData rc,
                                   @Nullable IExperimentRun<?> run,
                                   @Nullable IContainer container,
                                   @Nullable IExperimentRun<?> compareRun,
                                   @Nullable IContainer compareContainer) {
        // True only when the main value was recomputed. Combined with the compare outcome, it
        // tells the evaluator whether anything changed.
        boolean valueDidChange;
        Double value;
        // Only metrics that are not LOADED get a new value. A loaded metric keeps its value but
        // still goes through the compare step below, so it can gain or update a compare metric.
        if (KpiMetricLoadStatus.LOADED != metric.getLoadStatus()) {
            // Falls back from getValue to the type's default value, and to null if both are null.
            // For example, getValue returning Integer 42 stores 42.0.
            value = Optional.ofNullable(getValue(metric, type, container, run))
                    .map(Number::doubleValue)
                    .orElse(
                            // fall back to the default value of the metric type
                            Optional.ofNullable(type.getDefaultValue())
                                    .map(Number::doubleValue)
                                    .orElse(null)
                    );
            valueDidChange = true;
        } else {
            value = metric.getValue();
            valueDidChange = false;
        }
        // The value is set before the compare step because getPercentageDifference reads
        // metric.getValue().
        metric.setValue(value);
        // The compare step uses the compare run's own settings and container, not those of this
        // RC's run.
        boolean compareMetricDidChange = createCompareMetricIfNeeded(
                kpiSettings,
                scenarioUnitConverter,
                compareStatisticsSettings,
                type,
                metric,
                rc,
                compareRun,
                compareContainer);
        // Marked LOADED even when the value ended up null, so later operations recompute it only
        // if shouldCreateCompareMetrics asks for a compare metric.
        metric.setLoadStatus(KpiMetricLoadStatus.LOADED);
        // True if either the value or the compare metric was produced in this call.
        return compareMetricDidChange || valueDidChange;
    }

    /**
     * Reads the raw value for a metric from the RC's run and container. Both can be null, for
     * example when no run exists for the RC. A null result makes createValues use the type
     * default.
     */
    protected abstract Number getValue(@NotNull KpiMetric metric,
                                       @NotNull KpiMetricType type,
                                       @Nullable IContainer container,
                                       @Nullable IExperimentRun<?> run);

    /**
     * Reads the comparison value from the compare RC. The factor map is non-null only for
     * product-flow custom table types. The returned number is then scaled again by
     * convertCompareValueToKpiMetricUnit.
     */
    protected abstract Number getCompareValue(@NotNull KpiMetric metric,
                                              @NotNull KpiMetricType type,
                                              @NotNull Long compareRcId,
                                              @NotNull Long compareOptionId,
                                              @Nullable IContainer compareContainer,
                                              @Nullable IExperimentRun<?> compareRun,
                                              @Nullable Map<Long, Double> productIdToAdditionalUnitConversionFactor);

    /**
     * Decides per metric whether a compare metric must be built. shouldCalculateValue also uses
     * it, so returning true forces a submission even for LOADED metrics.
     */
    protected abstract boolean shouldCreateCompareMetrics(@NotNull KpiMetric metric,
                                                          @NotNull KpiSettings kpiSettings,
                                                          @Nullable IExperimentRun<?> compareRun);

    /**
     * Creates compare metric (for comparison result) if needed
     */
    protected boolean createCompareMetricIfNeeded(@NotNull KpiSettings kpiSettings,
                                                  @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                                  Settings compareStatisticsSettings,
                                                  @NotNull KpiMetricType type,
                                                  @NotNull KpiMetric metric,
                                                  @NotNull IExperimentData rc,
                                                  @Nullable IExperimentRun<?> compareRun,
                                                  @Nullable IContainer compareContainer) {

        // Comparison needs both the settings flag and a compare run. Otherwise nothing is created
        // and existing compare metrics stay as they are.
        if (kpiSettings.getEnableComparison() && null != compareRun) {
            Settings compareSettings = compareRun.getStatisticsContainer().getSettings();
            // The statistic is looked up by the metric type's name in the compare run's own
            // statistics settings.
            IStatistics compareResultStats = compareSettings.getStatistic(type.getName());

            KpiMetricType typeToUse;
            // If the compare run defines this statistic as ResultBasedKpiStatistics, that
            // statistic's metric type replaces the given type. Its units and product-flow flag
            // then drive the comparison.
            if (isDynamicStatistic(compareResultStats)) {
                typeToUse = ((KpiStatistics) compareResultStats).getMetricType();
            } else {
                typeToUse = type;
            }
            boolean shouldCreateCompare = shouldCreateCompareMetrics(metric, kpiSettings, compareRun);
            if (shouldCreateCompare) {
                Map<Long, Double> productIdToAdditionalUnitConversionFactor = null;
                // Only product-flow custom table types get per-product factors; every other type
                // passes a null map to getCompareValue.
                if (typeToUse instanceof KpiMetricTypeCustomTableBased customTableBased &&
                        customTableBased.isProductFlowMetric()) {
                    // The factors cover the products of the compare run's scenario.
                    Scenario toScenario = compareRun.getScenario();
                    productIdToAdditionalUnitConversionFactor =
                            toScenario.getProducts().stream().map(p -> {
                                // Converts from the compare settings' unit to the RC settings'
                                // unit. A product is left out of the map when either unit is
                                // missing.
                                KpiMetricUnit unitTo = typeToUse.getUnit(rc.getStatisticsSettings());
                                KpiMetricUnit unitFrom = typeToUse.getUnit(compareStatisticsSettings);
                                if (null == unitFrom || null == unitTo)
                                    return null;
                                try {
                                    // A failed conversion drops only that product. Product ids
                                    // must be unique, because Collectors.toMap throws
                                    // IllegalStateException on a duplicate key.
                                    double factor = unitFrom.getConversionFactor(p, unitTo, scenarioUnitConverter);
                                    return Map.<Long, Double>entry(p.getId(), factor);
                                } catch (Exception e) {
                                    return null;
                                }
                            }).filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                }
                // The compare RC id comes from the compare run's experiment data. The compare
                // option id is passed here and is also used below as the compare metric's
                // iteration id.
                Number value = getCompareValue(
                        metric,
                        typeToUse,
                        compareRun.getExperimentData().getId(),
                        kpiSettings.getCompareResultOptionId(),
                        compareContainer,
                        compareRun,
                        productIdToAdditionalUnitConversionFactor
                );
                Number convertedValue = null;
                boolean conversionFailed = false;
                // A null compare value skips conversion. The compare metric is then stored with a
                // null value and no percentage difference.
                if (null != value) {
                    try {
                        // A KpiUnitConversionException leaves the value null and sets
                        // conversionFailed. Other conversion errors are handled inside the
                        // converter, which returns null.
                        convertedValue = convertCompareValueToKpiMetricUnit(
                                metric,
                                value.doubleValue(),
                                scenarioUnitConverter,
                                rc,
                                compareStatisticsSettings
                        );
                    } catch (KpiUnitConversionException e) {
                        log.warn("Unit conversion is not available: " + e.getMessage());
                        conversionFailed = true;
                    }
                }
                // Keyed by the compare RC id and the option id (as iteration id), with no
                // description, so repeated calls update the same entry instead of adding another.
                createKpiCompareMetric(
                        kpiSettings.getCompareResultRcId(),
                        kpiSettings,
                        metric,
                        typeToUse,
                        convertedValue,
                        kpiSettings.getCompareResultOptionId(),
                        null,
                        rc,
                        conversionFailed
                );
                // Reports a change whenever a compare metric was created or updated, even when its
                // value is null.
                return true;
            }
            return false;
        }
        return false;
    }

    @NotNull
    protected KpiMetric createKpiMetric(@NotNull KpiSettings kpiSettings,
                                        @NotNull KpiMetricResultType resultType,
                                        @NotNull KpiMetricType type,
                                        @Nullable Long iterationId,
                                        @Nullable String iterationDescription,
                                        @Nullable Settings statisticsSettings,
                                        @Nullable IContainer container) {
        // A metric without a container is a template. It starts LOADED, so no value is ever
        // calculated for it. Other metrics start NOT_LOADED, so their first submission calculates
        // them.
        boolean isTemplate = null == container;
        KpiMetricLoadStatus loadStatus;
        if (isTemplate) {
            loadStatus = KpiMetricLoadStatus.LOADED;
        } else {
            loadStatus = KpiMetricLoadStatus.NOT_LOADED;
        }
        // Both the name and the type key take the metric type's name. typeToMetricType later looks
        // the type up by that key.
        KpiMetric.KpiMetricBuilder metricBuilder = KpiMetric.builder()
                .type(type.getName())
                .resultType(resultType)
                .rc(kpiSettings.getRc())
                .iterationId(iterationId)
                .iterationDescription(iterationDescription)
                .loadStatus(loadStatus)
                .templateMetric(isTemplate)
                .name(type.getName());
        // The unit string is set only when settings are given. Measurement units are added only
        // for non-template metrics whose type resolves a unit.
        if (null != statisticsSettings) {
            metricBuilder.unit(type.getUnitAsString(statisticsSettings));
            if (!isTemplate) {
                KpiMetricUnit unit = type.getUnit(statisticsSettings);
                if (null != unit) {
                    metricBuilder.measurementUnits(unit.getMeasurementUnits());
                }
            }
        }
        return metricBuilder
                .build();
    }

    /**
     * Convenience overload that records the conversion as successful.
     */
    protected KpiMetricCompare createKpiCompareMetric(@NotNull Long rcId,
                                                      @NotNull KpiSettings kpiSettings,
                                                      @NotNull KpiMetric metric,
                                                      @NotNull KpiMetricType type,
                                                      Number value,
                                                      @Nullable Long iterationId,
                                                      @Nullable String iterationDescription,
                                                      @NotNull IExperimentData rc) {
        return createKpiCompareMetric(rcId, kpiSettings, metric, type, value, iterationId, iterationDescription, rc, false);
    }

    protected KpiMetricCompare createKpiCompareMetric(@NotNull Long rcId,
                                                      @NotNull KpiSettings kpiSettings,
                                                      @NotNull KpiMetric metric,
                                                      @NotNull KpiMetricType type,
                                                      Number value,
                                                      @Nullable Long iterationId,
                                                      @Nullable String iterationDescription,
                                                      @NotNull IExperimentData rc,
                                                      boolean conversionFailed) {

        KpiMetricCompare existingCompareMetric;
        // Lookup order: iteration id first, then iteration description, then RC id alone. This
        // decides which existing compare metric is reused.
        if (null != iterationId) {
            existingCompareMetric = metric.getCompareMetric(rcId, iterationId);
        } else if (null != iterationDescription) {
            existingCompareMetric = metric.getCompareMetric(rcId, iterationDescription);
        } else {
            existingCompareMetric = metric.getCompareMetric(rcId);
        }

        KpiMetricCompare metricCompare;
        // An existing compare metric always gets the new value and flag. Its percentage is
        // recomputed only on SUCCESS status with a non-null value; otherwise the previous
        // percentage stays.
        if (null != existingCompareMetric) {
            metricCompare = existingCompareMetric;
            metricCompare.setValue(Optional.ofNullable(value).map(Number::doubleValue).orElse(null));
            metricCompare.setConversionFailed(conversionFailed);
            if (KpiMetricStatus.SUCCESS == kpiSettings.getStatus() && null != value) {
                metricCompare.setPercentageDifference(
                        getPercentageDifference(metric, value.doubleValue())
                );
            }
        } else {
            Double percentageDifference = null;
            // A new compare metric gets a percentage only when the settings status is SUCCESS and
            // the value is non-null.
            if (KpiMetricStatus.SUCCESS == kpiSettings.getStatus() && null != value) {
                percentageDifference = getPercentageDifference(metric, value.doubleValue());
            }
            // The unit string comes from the RC's statistics settings, matching the value after
            // conversion into the RC's unit.
            KpiMetricCompare.KpiMetricCompareBuilder metricCompareBuilder = KpiMetricCompare.builder()
                    .parentMetric(metric)
                    .rcId(rcId)
                    .iterationId(iterationId)
                    .iterationDescription(iterationDescription)
                    .value(Optional.ofNullable(value).map(Number::doubleValue).orElse(null))
                    .unit(type.getUnitAsString(rc.getStatisticsSettings()))
                    .percentageDifference(percentageDifference)
                    .conversionFailed(conversionFailed);
            metricCompare = metricCompareBuilder
                    .build();
            // Creates the compare list on first use. It then appends the new entry, which holds a
            // back reference to its parent metric.
            List<KpiMetricCompare> compareMetrics = metric.getCompareMetrics();
            if (null == compareMetrics) {
                compareMetrics = new ArrayList<>();
                metric.setCompareMetrics(compareMetrics);
            }
            compareMetrics.add(metricCompare);
        }
        return metricCompare;
    }

    /**
     * Percent change of current relative to the magnitude of compare, or null when undefined.
     * Examples: 120 vs 100 gives 20.0; -50 vs -100 gives (50*100)/100 = 50.0; 80 vs -100 gives
     * 180.0.
     */
    @Nullable
    public static Double comparePercent(double currentValue, double compareValue) {
        // Since NaN returns early, a value here is either finite or infinite, and zero counts as
        // finite.
        boolean currentIsFinite = Double.isFinite(currentValue);         // false for ±Inf and NaN
        boolean currentIsInfinite = Double.isInfinite(currentValue);      // true for ±Inf
        boolean compareIsFinite = Double.isFinite(compareValue);
        boolean compareIsInfinite = Double.isInfinite(compareValue);

        // If either is NaN, percent difference is undefined.
        if (Double.isNaN(currentValue) || Double.isNaN(compareValue)) {
            return null;
        }

        // Both zero -> 0%.
        if (currentValue == 0.0 && compareValue == 0.0) {
            return 0.0;
        }

        // If compare is ±Infinite and current is finite -> −∞.
        if ((currentIsFinite || currentValue == 0.0) && compareIsInfinite) {
            // The result is negative infinity whatever the sign of compareValue: 5 against
            // -Infinity also gives -Infinity.
            return Double.NEGATIVE_INFINITY;
        }

        // If current is ±Infinite and compare is zero -> ∞ with the sign of current.
        if (currentIsInfinite && compareValue == 0.0) {
            // For example -Infinity against 0 gives -Infinity, and +Infinity against 0 gives
            // +Infinity.
            return Math.copySign(Double.POSITIVE_INFINITY, currentValue);
        }

        // If current is ±Infinite and compare is ±Infinite -> undefined.
        if (currentIsInfinite && compareIsInfinite) {
            // Both values are infinite here, with either sign, so no percentage can be given.
            return null;
        }

        // If current is finite and compare is zero -> ∞ with the sign of current.
        if (currentIsFinite && compareValue == 0.0) {
            // Current is nonzero here, because both-zero returned earlier: 3 against 0 gives
            // +Infinity and -3 against 0 gives -Infinity.
            return Math.copySign(Double.POSITIVE_INFINITY, currentValue);
        }

        // If current is zero and compare is finite -> 100% with the opposite sign of compare.
        if (currentValue == 0.0 && compareIsFinite) {
            // Only a nonzero compare value reaches this point, because both-zero returned earlier.
            // A current value of 0 against 5 gives -100%, and 0 against -5 gives
            // +100%.
            return Math.copySign(100.0, -compareValue);
        }

        // Normal finite-to-finite case.
        return ((currentValue - compareValue) * 100.0) / Math.abs(compareValue);
    }

    /**
     * Returns null when the metric has no value yet. Callers run it after createValues has set the
     * current value.
     */
    @Nullable
    private Double getPercentageDifference(@NotNull KpiMetric kpiMetric, @Nullable Double compareValue) {
        Double currentValue = kpiMetric.getValue();
        if (currentValue != null && compareValue != null) {
            return comparePercent(currentValue, compareValue);
        }
        return null;
    }

    @NotNull
    protected static Map<String, KpiMetricType> getTypeToMetricTypeMap(@NotNull List<? extends KpiMetricType> types) {
        // Keyed by type name. Two types with the same name would make Collectors.toMap throw
        // IllegalStateException.
        return types
                .stream()
                .collect(Collectors.toMap(KpiMetricType::getName, Function.identity()));
    }

    @NotNull
    private String getOperationId(@NotNull List<KpiMetric> metrics,
                                  @NotNull KpiSettings kpiSettings,
                                  @NotNull ExperimentType type) {
        // Uses the first metric, so the list must be non-empty. The groups from groupingBy in
        // loadValuesInternal are never empty.
        KpiMetric metric = metrics.get(0);
        Stream<Serializable> stream = Stream.of(
                metric.getRcId(),
                metric.getType(),
                metric.getIterationId(),
                kpiSettings.getCompareResultRcId()
        );
        // Which comparison fields join the key depends on the RC's experiment type.
        Stream<Serializable> compareStream = switch (type) {
            case NETWORK_OPTIMIZATION, COST_TO_SERVE ->
                    Stream.of(kpiSettings.getCompareResultOptionId());
            case VARIATION -> {
                Stream.Builder<Serializable> builder = Stream.builder();
                builder.add(kpiSettings.getCompareWithSimilarVariationParameterValues());
                // When comparing with similar variation parameter values, the iteration
                // description joins the key; otherwise the compare option id does.
                if (kpiSettings.getCompareWithSimilarVariationParameterValues()) {
                    builder.add(metric.getIterationDescription());
                } else {
                    builder.add(kpiSettings.getCompareResultOptionId());
                }
                yield builder.build();
            }
            // Other experiment types add nothing after the compare RC id.
            default -> Stream.<Serializable>builder().build();
        };
        // Null parts become "null". For example, RC 7, type "Cost", no iteration, compare RC 9 and
        // network optimization option 3 give "7_Cost_null_9_3".
        return Stream.concat(stream, compareStream)
                .map(String::valueOf)
                .collect(Collectors.joining("_"));
    }

    /**
     * If no metric in the group needs work, the whole submission is skipped.
     */
    private boolean shouldCalculateValues(@NotNull List<KpiMetric> metrics, @NotNull KpiSettings kpiSettings, @Nullable IExperimentRun<?> compareRun) {
        return metrics.stream().anyMatch(m -> shouldCalculateValue(m, kpiSettings, compareRun));
    }

    private boolean shouldCalculateValue(@NotNull KpiMetric metric, @NotNull KpiSettings kpiSettings, @Nullable IExperimentRun<?> compareRun) {
        // Work is needed for metrics not yet loaded, or when the subclass wants a compare metric.
        return KpiMetricLoadStatus.NOT_LOADED == metric.getLoadStatus() || shouldCreateCompareMetrics(metric, kpiSettings, compareRun);
    }

    private void submitValueGetOperation(@NotNull KpiSettings kpiSettings,
                                         @NotNull List<KpiMetric> metrics,
                                         @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                         @NotNull Map<String, KpiMetricType> typeToMetricType,
                                         @NotNull String requestedUsername,
                                         @NotNull IExperimentData rc,
                                         boolean shouldPersist,
                                         boolean async,
                                         boolean detachMode,
                                         @Nullable IExperimentRun<?> run,
                                         @Nullable IContainer container,
                                         @Nullable IExperimentRun<?> compareRun,
                                         @Nullable IContainer compareContainer) {
        // in detach mode metric values are calculated anyway
        boolean runAnyway = detachMode;
        // In detach mode the group is submitted even when no metric needs work.
        if (runAnyway || shouldCalculateValues(metrics, kpiSettings, compareRun)) {
            // Compare settings come from the compare run's experiment data; they are null without
            // a compare run.
            Settings compareStatisticsSettings = Optional.ofNullable(compareRun)
                    .map(r -> r.getExperimentData().getStatisticsSettings())
                    .orElse(null);
            // Submits a calculation callback and a follow-up callback under the operation id of
            // this type group.
            kpiServiceValueEvaluator.submit(
                    rc.getProjectId(),
                    rc.getScenarioId(),
                    kpiSettings.getRcId(),
                    getOperationId(metrics, kpiSettings, rc.getType()),
                    didCalculateRecently -> {
                        List<KpiMetric> metricsToUse;
                        // Async operations work on copies reloaded by id, so the caller's objects
                        // are not changed. An empty id list avoids the repository call.
                        if (async) {
                            List<Long> asyncIds = metrics.stream().map(KpiMetric::getId).toList();
                            metricsToUse = asyncIds.isEmpty() ? List.of() : kpiMetricRepository.findByIdIn(asyncIds);
                        } else {
                            // Sync operations keep unsaved metrics (null id) and stored ones, and
                            // drop metrics whose ids are no longer in the repository.
                            List<Long> idsToCheck = metrics.stream().map(KpiMetric::getId).filter(Objects::nonNull).toList();
                            Set<Long> existingIdsBeforeRefresh = idsToCheck.isEmpty() ?
                                    Set.of() :
                                    kpiMetricRepository.findByIdIn(idsToCheck).stream()
                                            .map(KpiMetric::getId)
                                            .collect(Collectors.toSet());
                            metricsToUse = metrics.stream()
                                    .filter(m -> null == m.getId() || existingIdsBeforeRefresh.contains(m.getId()))
                                    .toList();
                            // After a recent calculation, non-detached metrics are refreshed
                            // first, so the check below sees the stored load status and values.
                            if (!detachMode && didCalculateRecently) {
                                refreshMetrics(metricsToUse);
                            }
                        }

                        boolean hasChanges = false;
                        for (KpiMetric metric : metricsToUse) {
                            // Checked again per metric, because a reload or refresh may have
                            // changed its load status.
                            if (shouldCalculateValue(metric, kpiSettings, compareRun)) {
                                boolean didChangeMetric = createValues(
                                        kpiSettings,
                                        scenarioUnitConverter,
                                        compareStatisticsSettings,
                                        typeToMetricType.get(metric.getType()),
                                        metric,
                                        rc,
                                        run,
                                        container,
                                        compareRun,
                                        compareContainer
                                );
                                // createValues runs before the OR, so every qualifying metric is
                                // calculated even after a change was found.
                                hasChanges = hasChanges || didChangeMetric;
                            }
                        }
                        // Persistence requires a run (shouldPersist) and then either async mode or
                        // no detach. For example, sync with detach gives false even when
                        // shouldPersist is true.
                        return KPIServiceValueEvaluator.MetricsUpdateResult.builder()
                                .hasChanges(hasChanges)
                                .metrics(metricsToUse)
                                // Detached synchronous metrics, as for a running simulation, are not written back.
                                .shouldPersist(shouldPersist && (async || !detachMode))
                                .build();
                    },
                    metricUpdateResult -> {
                        // The follow-up touches the caller's objects only for synchronous
                        // operations.
                        if (!async) {
                            if (detachMode) {
                                // In detach mode, the computed value and compare list are copied
                                // onto the caller's metric with the same id. Caller metrics
                                // without a match stay unchanged.
                                Map<Long, KpiMetric> computedMetricIdToMetric = metricUpdateResult.getMetrics()
                                        .stream().collect(Collectors.toMap(KpiMetric::getId, Function.identity()));
                                metrics.forEach(m -> {
                                    KpiMetric sampleMetric = computedMetricIdToMetric.get(m.getId());
                                    if (null != sampleMetric) {
                                        m.setValue(sampleMetric.getValue());
                                        m.setCompareMetrics(sampleMetric.getCompareMetrics());
                                    }
                                });
                            } else {
                                // Without detach, the caller's managed metrics are refreshed to
                                // read what the operation persisted.
                                refreshMetrics(metrics);
                            }
                        }
                    },
                    kpiSettings.getVisibleIterationId(),
                    requestedUsername,
                    async,
                    detachMode
            );
        }
    }

    /**
     * Refresh reloads entity state from storage and discards unflushed changes. Metrics without an
     * id or not in this context are left as they are.
     */
    private void refreshMetrics(@NotNull List<KpiMetric> metrics) {
        metrics.forEach(m -> {
            if (null != m.getId() && entityManager.contains(m)) {
                entityManager.refresh(m);
            }
        });
    }

    /**
     * Gets the statistics container of the run for the given RC.
     *
     * @return the container, or null if there is no run
     */
    protected IContainer getContainer(@NotNull Long rcId) {
        // Null when getRun finds no run for the RC.
        return Optional.ofNullable(getRun(rcId))
                .map(IExperimentRun::getStatisticsContainer)
                .orElse(null);
    }

    protected Settings getStatisticsSettings(@NotNull Long rcId) {
        return experimentManager.getRC(rcId).getStatisticsSettings();
    }

    /**
     * Maps only ElementNotFoundException to null. A missing run means no persisting and no
     * container, and any other exception propagates.
     */
    protected IExperimentRun<?> getRun(@NotNull Long rcId) {
        try {
            return runManager.getRunByRcId(rcId);
        } catch (ManagerException.ElementNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Async work is deferred through TransactionUtil until after the current transaction; sync
     * work runs at once on the caller's thread.
     */
    protected void performAfterTransactionIfAsync(@NotNull Runnable runnable, boolean async) {
        if (async) {
            TransactionUtil.performAfterTransaction(runnable);
        } else {
            runnable.run();
        }
    }

    protected void loadValues(@NotNull List<? extends KpiMetricType> types,
                              @NotNull List<KpiMetric> metrics,
                              @NotNull KpiSettings kpiSettings,
                              @NotNull ScenarioUnitConverter scenarioUnitConverter,
                              @NotNull String requestedUsername,
                              boolean isAsynchronously) {
        // With isAsynchronously true this returns before any value is computed. runAnyway is
        // false, so only metrics that need work trigger a submission.
        performAfterTransactionIfAsync(
                () -> loadValuesInternal(types, metrics, kpiSettings, scenarioUnitConverter, requestedUsername, isAsynchronously, false),
                isAsynchronously
        );
    }

    protected List<KpiMetric> loadValuesInternal(@NotNull List<? extends KpiMetricType> types,
                                                 @NotNull List<KpiMetric> metrics,
                                                 @NotNull KpiSettings kpiSettings,
                                                 @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                                 @NotNull String requestedUsername,
                                                 boolean isAsynchronously,
                                                 boolean runAnyway) {
        // getContainer calls getRun again, so the run is looked up twice for the same RC id.
        Map<String, KpiMetricType> typeToMetricType = getTypeToMetricTypeMap(types);
        IExperimentRun<?> run = getRun(kpiSettings.getRcId());
        IContainer container = getContainer(kpiSettings.getRcId());
        // The compare run and container are looked up only when a compare RC id is set.
        IExperimentRun<?> compareRun = Optional.ofNullable(kpiSettings.getCompareResultRcId())
                .map(this::getRun)
                .orElse(null);
        IContainer compareContainer = Optional.ofNullable(kpiSettings.getCompareResultRcId())
                .map(this::getContainer)
                .orElse(null);
        IExperimentData rc = experimentManager.getRC(kpiSettings.getRcId());
        // Values are persisted only when the RC has a run.
        boolean shouldPersist = null != run;
        // Grouped by type name, so each group gets its own operation id and submission.
        metrics.stream().collect(Collectors.groupingBy(KpiMetric::getType)).values().forEach(sameTypesMetrics -> {
            if (isAsynchronously) {
                // Without a container, async submission is skipped, and those metrics keep their
                // current load status.
                if (null != container) {
                    // asynchronous, only when the run has a container
                    submitValueGetOperation(
                            kpiSettings,
                            sameTypesMetrics,
                            scenarioUnitConverter,
                            typeToMetricType,
                            requestedUsername,
                            rc,
                            shouldPersist,
                            true,
                            runAnyway,
                            run,
                            container,
                            compareRun,
                            compareContainer
                    );
                }
            } else {
                // synchronous
                submitValueGetOperation(
                        kpiSettings,
                        sameTypesMetrics,
                        scenarioUnitConverter,
                        typeToMetricType,
                        requestedUsername,
                        rc,
                        shouldPersist,
                        false,
                        runAnyway,
                        run,
                        container,
                        compareRun,
                        compareContainer
                );
            }
        });
        // Returns the list it was given; in synchronous mode the follow-up callbacks may have
        // updated its objects.
        return metrics;
    }

    protected @NotNull List<KpiMetric> syncMetrics(@NotNull List<KpiMetric> metrics,
                                                   @NotNull List<? extends KpiMetricType> types,
                                                   @NotNull KpiSettings kpiSettings,
                                                   @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                                   @NotNull String requestedUsername,
                                                   boolean isAsynchronously) {
        // Same as loadValues without deferral to after the transaction, passing runAnyway as
        // false.
        return loadValuesInternal(types, metrics, kpiSettings, scenarioUnitConverter, requestedUsername, isAsynchronously, false);
    }

    protected boolean isDynamicStatistic(IStatistics statistics) {
        // Only a ResultBasedKpiStatistics counts as dynamic. createCompareMetricIfNeeded then
        // takes the metric type from that statistic.
        return statistics instanceof ResultBasedKpiStatistics;
    }

    protected Number convertCompareValueToKpiMetricUnit(@NotNull KpiMetric kpiMetric,
                                                        @NotNull Double compareMetricValue,
                                                        @NotNull ScenarioUnitConverter scenarioUnitConverter,
                                                        @NotNull IExperimentData rc,
                                                        @NotNull Settings compareStatisticsSettings) {
        // Uses the metric's own type, not the type chosen in createCompareMetricIfNeeded. It
        // throws a not-found ManagerException when the metric has no type.
        KpiMetricType type = kpiMetric.getMetricType();
        ManagerException.throwNotFoundIf(null == type, "KPI metric type", kpiMetric.getType());
        KpiMetricUnit kpiUnit = type.getUnit(rc.getStatisticsSettings());
        // The factor stays 1.0 when either unit is missing, so the value passes through unchanged.
        double factor = 1.0;
        if (null != kpiUnit) {
            KpiMetricUnit kpiUnitCompare = type.getUnit(compareStatisticsSettings);
            if (null != kpiUnitCompare) {
                try {
                    // Factor from the compare unit to the RC unit. For example, 2.5 with a factor
                    // of 1000 returns 2500.0.
                    factor = kpiUnitCompare.getConversionFactor(kpiUnit, scenarioUnitConverter);
                } catch (KpiUnitConversionException e) {
                    // Rethrown so createCompareMetricIfNeeded can log it and mark the compare
                    // metric with conversionFailed.
                    throw e;
                } catch (Exception e) {
                    log.warn("Can't get conversion factor for units: " + kpiUnit + " and " + kpiUnitCompare);
                    // Other failures return null. The caller then stores a null compare value
                    // without setting conversionFailed.
                    return null;
                }
            }
        }
        return factor * compareMetricValue;
    }
}
