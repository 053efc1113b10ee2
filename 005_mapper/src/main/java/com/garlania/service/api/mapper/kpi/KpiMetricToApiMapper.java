/*
 * Turns KPI metric domain objects into API models and then reshapes those API models into result
 * and comparison views. mapKpiMetrics first filters metrics by the visible iteration and groups
 * them by type. It orders the groups and hands each group to mapKpiMetric. That method works out a
 * status per metric from the settings, the experiment type, the load statuses and the compare
 * metric, and merges the group into one ApiKpiMetric. The mapApiMetricTo* methods take those
 * ApiKpiMetric lists. Two of them index the lists by metric id and iteration id through
 * buildIterationsMap and createIterationsMap. The class keeps no fields, so calls share no state.
 */
package com.garlania.service.api.mapper.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricCompare;
import com.garlania.data.kpi.KpiMetricLoadStatus;
import com.garlania.data.kpi.KpiMetricResultStatus;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricStatus;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.service.api.kpi.ApiKpiDashboardCompareResult;
import com.garlania.service.api.kpi.ApiKpiMetric;
import com.garlania.service.api.kpi.ApiKpiMetricCompareResult;
import com.garlania.service.api.kpi.ApiKpiMetricResult;
import com.garlania.service.api.kpi.ApiKpiMetricResultDetails;
import com.garlania.service.api.mapper.experiment.ConfigureStatisticsMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KpiMetricToApiMapper {

    /**
     * Each metric becomes its own one-element group, so there is no iteration filter and no
     * merging by type. Output order and size match the input list.
     */
    @NotNull
    public List<ApiKpiMetric> mapKpiMetricsToApiKpiMetric(@NotNull final KpiSettings settings,
      @NotNull final List<KpiMetric> metrics,
      @NotNull final ExperimentType experimentType,
      @NotNull final Function<String, String> nameMapper,
      @NotNull final Map<KpiMetric, KpiMetricLoadStatus> loadStatuses,
      final boolean hasCompareRun) {
        return metrics.stream()
          .map(metric -> mapKpiMetric(List.of(metric), settings, experimentType, nameMapper, loadStatuses, hasCompareRun))
          .toList();
    }

    @NotNull
    public List<ApiKpiMetric> mapKpiMetrics(@NotNull final KpiSettings settings,
                                            @NotNull final List<KpiMetric> metrics,
                                            @NotNull final ExperimentType experimentType,
                                            @NotNull final Function<String, String> nameMapper,
                                            @NotNull final Map<KpiMetric, KpiMetricLoadStatus> loadStatuses,
                                            final boolean hasCompareRun) {
        // When the settings have no visible iteration id, every metric passes. Otherwise only
        // metrics of that iteration remain. groupingBy yields a HashMap, so groups arrive in no
        // fixed order. The sort ranks them by the order of their first metric and puts a null
        // order last. For example, groups with orders 2, null and 1 come out as 1, 2, null. Groups
        // with equal orders keep the HashMap's iteration order.
        return metrics.stream()
                .filter(metric -> Optional.ofNullable(settings.getVisibleIterationId())
                        .map(iterationId -> Objects.equals(metric.getIterationId(), iterationId))
                        .orElse(true))
                .collect(Collectors.groupingBy(KpiMetric::getType)).values().stream()
                .sorted(Comparator.comparingInt(group -> group.get(0).getOrder() != null
                        ? group.get(0).getOrder()
                        : Integer.MAX_VALUE))
                .map(group -> mapKpiMetric(group, settings, experimentType, nameMapper,
                        loadStatuses, hasCompareRun))
                .toList();
    }

    /**
     * Merges a group of metrics of one type into one ApiKpiMetric, keyed by result type. The list
     * must not be empty: both get(0) and statuses.iterator().next() would fail on it. If two
     * metrics share a result type, Collectors.toMap throws IllegalStateException.
     */
    @NotNull
    public ApiKpiMetric mapKpiMetric(@NotNull final List<KpiMetric> kpiMetrics,
                                          @NotNull final KpiSettings settings,
                                          @NotNull final ExperimentType experimentType,
                                          @NotNull final Function<String, String> nameMapper,
                                          @NotNull final Map<KpiMetric, KpiMetricLoadStatus> loadStatuses,
                                          final boolean hasCompareRun) {
        // Several metrics of one row are merged into one, each of them may carry its own status
        final HashSet<KpiMetricStatus> statuses = new HashSet<>();
        // Each metric starts from the global settings status. The status only changes from there:
        // a SUCCESS may be narrowed, and any status may become LOADING.
        final Map<KpiMetricResultType, ApiKpiMetricResultDetails> results = kpiMetrics.stream().map(kpiMetric -> {
                    KpiMetricStatus metricStatus = settings.getStatus();
                    KpiMetricCompare compareMetric = null;
                    // The compare metric is looked up only for SUCCESS. For any other status it
                    // stays null, and no percentage difference is set.
                    if (KpiMetricStatus.SUCCESS == metricStatus) {
                        if (experimentType.isOneOf(ExperimentType.VARIATION, ExperimentType.COMPARISON)) {
                            // Here the compare metric is matched by the compare result id plus the
                            // metric's iteration description. If either is null, no compare metric
                            // is used.
                            if (settings.getCompareWithSimilarVariationParameterValues()) {
                                compareMetric = Optional.ofNullable(settings.getCompareResultRcId())
                                        .flatMap(id -> Optional.ofNullable(kpiMetric.getIterationDescription())
                                                .map(description -> kpiMetric.getCompareMetric(id, description)))
                                        .orElse(null);
                            } else {
                                // Otherwise the match needs both the compare result id and the
                                // selected option id. A null in either gives no compare metric.
                                compareMetric = Optional.ofNullable(settings.getCompareResultRcId())
                                        .flatMap(id -> Optional.ofNullable(settings.getCompareResultOptionId())
                                                .map(optionId -> kpiMetric.getCompareMetric(id, optionId)))
                                        .orElse(null);
                            }
                        } else if (experimentType.isOneOf(ExperimentType.COST_TO_SERVE, ExperimentType.NETWORK_OPTIMIZATION)) {
                            // For these two types only the compare result id must be present. The
                            // option id is passed on even when it is null.
                            compareMetric = Optional.ofNullable(settings.getCompareResultRcId())
                                    .map(id -> kpiMetric.getCompareMetric(id, settings.getCompareResultOptionId()))
                                    .orElse(null);
                        } else {
                            // Any other experiment type matches on the compare result id alone.
                            compareMetric = Optional.ofNullable(settings.getCompareResultRcId())
                                    .map(kpiMetric::getCompareMetric)
                                    .orElse(null);
                        }
                        // The checks run in priority order: LOADING beats a failed conversion,
                        // which beats a missing difference. The map lookup depends on KpiMetric's
                        // equals and hashCode.
                        final KpiMetricLoadStatus loadStatus = loadStatuses.get(kpiMetric);
                        if (KpiMetricLoadStatus.LOADING == loadStatus) {
                            metricStatus = KpiMetricStatus.LOADING;
                            // One row with conversion failed will stop the comparison
                        } else if (null != compareMetric && compareMetric.isConversionFailed()) {
                            metricStatus = KpiMetricStatus.NO_CONVERSION;
                        } else if (!hasCompareRun || (null != compareMetric && null == compareMetric.getPercentageDifference())) {
                            // When both the base and the compared value are infinite, a null
                            // difference is expected, so SUCCESS is kept. For example, a compared
                            // value of +∞ with a parent of -∞ stays SUCCESS. With hasCompareRun
                            // false and no compare metric, this returns false, so the status
                            // becomes NOT_COLLECTED.
                            final boolean bothInfinite = isBothInfinite(compareMetric);
                            if (!bothInfinite) {
                                // Unless both base and compared values are infinite, a missing difference means not collected
                                metricStatus = KpiMetricStatus.NOT_COLLECTED;
                            }
                        }
                    } else {
                        final KpiMetricLoadStatus loadStatus = loadStatuses.get(kpiMetric);
                        if (KpiMetricLoadStatus.LOADING == loadStatus) {
                            metricStatus = KpiMetricStatus.LOADING;
                        }
                    }
                    // The collected statuses decide the merged status below. The set drops
                    // duplicates, so three SUCCESS metrics leave one entry.
                    statuses.add(metricStatus);
                    final ApiKpiMetricResultDetails.ApiKpiMetricResultDetailsBuilder resultBuilder = ApiKpiMetricResultDetails.builder()
                            .value(kpiMetric.getValue())
                            .iterationId(kpiMetric.getIterationId());
                    // The difference is copied only when the metric's status is still SUCCESS and
                    // a compare metric exists. Otherwise the builder leaves it unset.
                    if (KpiMetricStatus.SUCCESS == metricStatus && null != compareMetric) {
                        resultBuilder.percentageDifference(compareMetric.getPercentageDifference());
                    }
                    return Map.entry(kpiMetric.getResultType(), resultBuilder.build());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // A mix of statuses is only logged, and the method still returns a single status.
        if (statuses.size() > 1) {
            log.warn("Got more than one status for the given metric: " + statuses.stream().map(Enum::name).collect(Collectors.joining(", ")));
        }
        // LOADING wins over every other status. Otherwise the first element of the HashSet is
        // taken. That choice is arbitrary when the set holds more than one status.
        final KpiMetricStatus status = statuses.stream()
                .anyMatch(KpiMetricStatus.LOADING::equals) ? KpiMetricStatus.LOADING : statuses.iterator().next();
        // The id, name, unit, direction, statistics type and layout all come from the first metric
        // of the group. The other metrics only add result entries.
        final KpiMetric kpiMetric = kpiMetrics.get(0);
        return ApiKpiMetric.builder()
          .id(kpiMetric.getType())
          .name(nameMapper.apply(kpiMetric.getName()))
          .unit(kpiMetric.getUnit())
          .status(status)
          .results(results)
          .lessIsBetter(kpiMetric.getMetricType().isLessIsBetter())
          .statisticsType(ConfigureStatisticsMapper.mapValueType(kpiMetric.getStatisticsValueType()))
          .layout(kpiMetric.getDestination())
          .build();
    }

    /**
     * Returns true only when the compare metric, its parent, and both values are non-null and
     * infinite. NaN is not infinite, so it yields false.
     */
    private static boolean isBothInfinite(KpiMetricCompare compareMetric) {
        final boolean hasValidValues = compareMetric != null
                && compareMetric.getParentMetric() != null
                && compareMetric.getParentMetric().getValue() != null
                && compareMetric.getValue() != null;
        return hasValidValues
                && Double.isInfinite(compareMetric.getValue())
                && Double.isInfinite(compareMetric.getParentMetric().getValue());
    }

    /**
     * Builds one comparison entry per metric for the given result id. The entry id joins the
     * metric id and rcId, so "COST" with 42 gives "COST_42", and a null rcId gives "COST_null".
     * The result is read from the SINGLE entry, and a metric without one throws
     * NullPointerException. The status is always "OK".
     */
    public List<ApiKpiMetricCompareResult> mapApiMetricToResultCompareModel(List<ApiKpiMetric> metrics, Long rcId) {
        List<ApiKpiMetricCompareResult> apiKpiMetricCompareResults = new ArrayList<>();
        metrics.forEach(apiKpiMetric -> {
            Map<KpiMetricResultType, Double> results = new HashMap<>();
            Map<KpiMetricResultType, ApiKpiMetricResultDetails> metricResults = apiKpiMetric.getResults();
            metricResults.keySet().forEach(metricResultKey -> {
                Double value = metricResults.get(metricResultKey).getValue();
                results.put(metricResultKey, value);
            });
            ApiKpiMetricCompareResult apiKpiMetricCompareResult = ApiKpiMetricCompareResult.builder()
                    .id(apiKpiMetric.getId() + "_" + rcId)
                    .resultRcId(rcId)
                    .kpiMetricId(apiKpiMetric.getId())
                    .result(metricResults.get(KpiMetricResultType.SINGLE).getValue())
                    .status("OK")
                    .unit(apiKpiMetric.getUnit())
                    .build();
            apiKpiMetricCompareResults.add(apiKpiMetricCompareResult);
        });

        return apiKpiMetricCompareResults;
    }

    /**
     * A null metric yields an empty, default-constructed result rather than an exception.
     * Otherwise it builds the same fields as the list version.
     */
    public ApiKpiMetricCompareResult mapApiMetricToResultCompareModel(ApiKpiMetric metric, Long rcId) {
        if (metric == null) {
            return new ApiKpiMetricCompareResult();
        }
        return ApiKpiMetricCompareResult.builder()
                .id(metric.getId() + "_" + rcId)
                .resultRcId(rcId)
                .kpiMetricId(metric.getId())
                .result(metric.getResults().get(KpiMetricResultType.SINGLE).getValue())
                .status("OK")
                .unit(metric.getUnit())
                .build();
    }

    /**
     * Produces one result model per pair of metric id and iteration id. Both the id and the
     * kpiMetricId are set to the metric id.
     */
    public List<ApiKpiMetricResult> mapApiMetricToResultModel(List<ApiKpiMetric> metrics) {
        Map<String, Map<Long, List<ApiKpiMetric>>> iterationsMetricsMap = buildIterationsMap(metrics);
        List<ApiKpiMetricResult> apiKpiMetricResults = new ArrayList<>();
        iterationsMetricsMap.keySet().forEach(mapKey -> {
            Map<Long, List<ApiKpiMetric>> mapValues = iterationsMetricsMap.get(mapKey);
            mapValues.keySet().forEach(key -> {
                ApiKpiMetricResult resultModel = new ApiKpiMetricResult();
                resultModel.setId(mapKey);
                resultModel.setKpiMetricId(mapKey);
                resultModel.setResultOptionId(key);
                List<ApiKpiMetric> metricList = mapValues.get(key);
                Map<KpiMetricResultType, Double> results = new HashMap<>();
                for (ApiKpiMetric metricResult : metricList) {
                    // When several metrics share this iteration, the last one's layout and unit
                    // are kept. Its result entries overwrite earlier ones of the same type.
                    resultModel.setDestinations(metricResult.getLayout());
                    resultModel.setUnit(metricResult.getUnit());
                    Map<KpiMetricResultType, ApiKpiMetricResultDetails> metricResults = metricResult.getResults();
                    metricResults.keySet().forEach(metricResultKey -> {
                        Double value = metricResults.get(metricResultKey).getValue();
                        // The status is overwritten on every result entry, so the last entry
                        // decides it. A null value turns any non-LOADING status into
                        // NOT_COLLECTED.
                        KpiMetricResultStatus status = mapKpiResultsStatus(metricResult.getStatus());
                        results.put(metricResultKey, value);
                        resultModel.setStatus(value == null && status != KpiMetricResultStatus.LOADING  ? KpiMetricResultStatus.NOT_COLLECTED : status);
                    });
                }
                resultModel.setResults(results);
                apiKpiMetricResults.add(resultModel);
            });
        });
        return apiKpiMetricResults;
    }

    /**
     * Only SELECTED_RESULT_REMOVED and LOADING get their own mapping. Every other status,
     * including NOT_COLLECTED and NO_CONVERSION, maps to SUCCESS. A null status throws
     * NullPointerException in the switch.
     */
    private KpiMetricResultStatus mapKpiResultsStatus(KpiMetricStatus metricStatus) {
        switch (metricStatus) {
                case SELECTED_RESULT_REMOVED:
                        return KpiMetricResultStatus.NOT_COLLECTED;
                case LOADING:
                        return KpiMetricResultStatus.LOADING;
            }
        return KpiMetricResultStatus.SUCCESS;
    }

    /**
     * Indexes metrics first by id and then by the iteration id of each of their results. A metric
     * whose results span iterations 1 and 2 appears under both. If two of its results share an
     * iteration, it appears twice in that list.
     */
    private Map<String, Map<Long, List<ApiKpiMetric>>> buildIterationsMap(List<ApiKpiMetric> metrics) {
        Map<String, Map<Long,List<ApiKpiMetric>>> iterationsMetricsMap = new HashMap<>();

        for (ApiKpiMetric metric : metrics) {
            String metricId = metric.getId();
            //for each metric id we collect its metrics per iteration
            if (!iterationsMetricsMap.containsKey(metricId)) {
                Map<Long,List<ApiKpiMetric>> iterationMetricMap = new HashMap<>();
                Collection<ApiKpiMetricResultDetails> metricValues = metric.getResults().values();
                createIterationsMap(metric, iterationMetricMap, metricValues);
                iterationsMetricsMap.put(metricId, iterationMetricMap);
            } else {
                Map<Long,List<ApiKpiMetric>> iterationMetricMap = iterationsMetricsMap.get(metricId);
                Collection<ApiKpiMetricResultDetails> metricValues = metric.getResults().values();
                createIterationsMap(metric, iterationMetricMap, metricValues);
            }
        }
        return iterationsMetricsMap;
    }

    /**
     * Builds one dashboard comparison per metric id and iteration. It holds percentage differences
     * by result type, and a difference left unset by mapKpiMetric stays null.
     */
    public List<ApiKpiDashboardCompareResult> mapApiMetricToCompareModel(List<ApiKpiMetric> metrics) {
        Map<String, Map<Long, List<ApiKpiMetric>>> iterationsMetricsMap = buildIterationsMap(metrics);

        List<ApiKpiDashboardCompareResult> apiDashboardKpiCompareResults = new ArrayList<>();
        for(String mapKey : iterationsMetricsMap.keySet()) {
            Map<Long, List<ApiKpiMetric>> mapValues = iterationsMetricsMap.get(mapKey);
            for(Long key : mapValues.keySet()) {
                ApiKpiDashboardCompareResult compareModel = new ApiKpiDashboardCompareResult();
                compareModel.setId(mapKey);
                compareModel.setKpiMetricId(mapKey);
                compareModel.setResultOptionId(key);
                List<ApiKpiMetric> metricList = mapValues.get(key);
                Map<KpiMetricResultType, Double> results = new HashMap<>();
                for (ApiKpiMetric metricResult : metricList) {
                    Map<KpiMetricResultType, ApiKpiMetricResultDetails> metricResults = metricResult.getResults();
                    for (KpiMetricResultType mkey : metricResults.keySet()) {
                        // The status is reset for each result entry, so the last metric visited in
                        // the list decides it.
                        compareModel.setStatus(mapKpiMetricCompareStatus(metricResult.getStatus()));
                        Double difference = metricResults.get(mkey).getPercentageDifference();
                        results.put(mkey, difference);
                    }
                }
                compareModel.setResults(results);
                apiDashboardKpiCompareResults.add(compareModel);
            }
        }
        return apiDashboardKpiCompareResults;
    }

    /**
     * NO_RESULT_TO_COMPARE counts as SUCCESS, as does any status not listed here. NO_CONVERSION is
     * passed through, unlike in mapKpiResultsStatus. A null status throws NullPointerException.
     */
    private KpiMetricResultStatus mapKpiMetricCompareStatus(KpiMetricStatus metricStatus) {
        switch (metricStatus) {
            case SUCCESS:
                return KpiMetricResultStatus.SUCCESS;
            case SELECTED_RESULT_REMOVED:
                return KpiMetricResultStatus.NOT_COLLECTED;
            case NO_RESULT_TO_COMPARE:
                return KpiMetricResultStatus.SUCCESS;
            case LOADING:
                return KpiMetricResultStatus.LOADING;
            case NOT_COLLECTED:
                return KpiMetricResultStatus.NOT_COLLECTED;
            case NO_CONVERSION:
                return KpiMetricResultStatus.NO_CONVERSION;
        }
        return KpiMetricResultStatus.SUCCESS;
    }

    /**
     * Appends the metric to the list for the iteration id of each given result, creating the list
     * on first use. The map is changed in place. A null iteration id is accepted as a key by
     * HashMap.
     */
    private void createIterationsMap(ApiKpiMetric metric, Map<Long, List<ApiKpiMetric>> iterationMetricMap, Collection<ApiKpiMetricResultDetails> metricValues) {
        for (ApiKpiMetricResultDetails metricValue : metricValues) {
            Long iteration = metricValue.getIterationId();
            if (!iterationMetricMap.containsKey(iteration)) {
                List<ApiKpiMetric> metrics = new ArrayList<>();
                metrics.add(metric);
                iterationMetricMap.put(iteration, metrics);
            } else {
                List<ApiKpiMetric> metrics = iterationMetricMap.get(iteration);
                metrics.add(metric);
            }
        }
    }


}
