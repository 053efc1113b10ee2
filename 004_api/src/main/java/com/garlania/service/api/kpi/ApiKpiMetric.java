/*
 * Mutable Lombok data holder for a KPI metric in the API layer, with a builder and both
 * no-argument and all-argument constructors. It holds result details keyed by result type, a
 * statistics type, and a list of destination types.
 */
package com.garlania.service.api.kpi;

import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricStatus;
import com.garlania.service.api.statistics.ApiStatisticsType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiKpiMetric {

    private String id;
    private String name;
    private String statisticTypeId;
    private String unit;
    private KpiMetricStatus status;
    /**
     * This field is primitive, so it is false when the builder or no-argument constructor leaves
     * it unset.
     */
    private boolean lessIsBetter;
    private Map<KpiMetricResultType, ApiKpiMetricResultDetails> results;
    private ApiStatisticsType statisticsType;
    private List<KpiMetricDestinationType> layout;

}
