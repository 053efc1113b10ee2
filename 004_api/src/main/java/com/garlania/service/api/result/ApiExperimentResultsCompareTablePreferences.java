/*
 * Lombok data holder for the compare-table preferences tied to one rcId: selected metric ids,
 * aggregation type, column widths and order, sort models and measurement units keyed by string.
 */
package com.garlania.service.api.result;

import com.garlania.data.kpi.KpiMetricResultType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiExperimentResultsCompareTablePreferences {
    private Long rcId;
    private List<String> kpiMetricIds;
    private KpiMetricResultType aggregationType;
    private Map<String, Integer> customWidth;
    private List<String> columnOrders;
    private List<ApiSortModel> dataOrders;
    private Map<String, ApiMeasurementUnit> measurementUnits;


    /**
     * Only rcId is set; both ordering lists start as new mutable empty lists, while kpiMetricIds,
     * aggregationType, customWidth and measurementUnits stay null, so callers must null-check
     * those.
     */
    public static ApiExperimentResultsCompareTablePreferences empty(Long rcId) {
        return ApiExperimentResultsCompareTablePreferences
                .builder()
                .rcId(rcId)
                .kpiMetricIds(null)
                .aggregationType(null)
                .customWidth(null)
                .columnOrders(new ArrayList<>())
                .dataOrders(new ArrayList<>())
                .measurementUnits(null)
                .build();
    }

    /**
     * Fields are public as well as getting Lombok accessors; exists is a boxed Boolean and can be
     * null.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class ApiMeasurementUnit {
        public String id;
        public String name;
        public Boolean exists;
    }
}
