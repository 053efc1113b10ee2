/*
 * Pairs a stored KpiMetric with its API representation and a numeric id, and exposes read helpers
 * over the API metric. The three constructor values are final. The other fields are mutable state
 * filled in later through Lombok setters: per-product values, source and target units, the
 * conversion factor, the convert flag and the statistics configurations. The value, unit, type and
 * unit-category reads all go through apiMetric.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.service.api.kpi.ApiKpiMetric;
import com.garlania.service.api.statistics.ApiStatisticsType;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KpiMetricWrapper {

    private final ApiKpiMetric apiMetric;
    private final KpiMetric metric;
    private final Long rcId;
    private boolean shouldConvert;

    private Map<String, Double> productToValueMap;
    private String unitFrom;
    private String unitTo;
    private KpiMetricConversionFactor conversionFactor;

    StatisticsConfiguration compoundStatisticsConfiguration;
    boolean compoundStatistics;
    StatisticsConfiguration commonStatisticsConfiguration;
    boolean commonStatistics;

    public KpiMetricWrapper(KpiMetric metric, ApiKpiMetric apiMetric, Long rcId) {
        this.apiMetric = apiMetric;
        this.metric = metric;
        this.rcId = rcId;
    }

    /**
     * Returns null when the API metric has no results map. Otherwise it returns the value stored
     * under the SINGLE result type.
     */
    public Double getMetricValue() {
        return apiMetric.getResults() == null ? null : apiMetric.getResults().get(KpiMetricResultType.SINGLE).getValue();
    }

    /**
     * Maps the statistics type id to a unit category key. For example, "Cash" and "Money" both
     * give "financesUnit", and any unlisted id gives an empty string.
     */
    public String getType() {
        return switch (apiMetric.getStatisticsType().id) {
            case "Distance" -> "distanceUnit";
            case "Cash", "Money" -> "financesUnit";
            case "Time" -> "timeUnit";
            case "Products" -> "productUnit";
            default -> "";
        };
    }

    public ApiStatisticsType getStatisticsType() {
        return apiMetric.getStatisticsType();
    }

    public String getMetricUnit() {
        return apiMetric.getUnit();
    }

    /**
     * Returns an empty string when the API metric is null.
     */
    public String getApiMetricName() {
        return apiMetric != null ? apiMetric.getName() : "";
    }

    /**
     * Returns an empty string when the stored metric is null.
     */
    public String getMetricName() {
        return metric != null ? metric.getName() : "";
    }
}
