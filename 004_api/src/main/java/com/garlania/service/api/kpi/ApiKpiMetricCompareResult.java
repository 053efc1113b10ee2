/*
 * Lombok data holder for one comparison value of a KPI metric; toHeaderProperties groups these by
 * kpiMetricId and reads their unit.
 */
package com.garlania.service.api.kpi;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiKpiMetricCompareResult {

    private String id;
    private Long resultRcId;
    private String kpiMetricId;
    private Double result;
    private String status;
    private String tooltip;
    private String unit;

}
