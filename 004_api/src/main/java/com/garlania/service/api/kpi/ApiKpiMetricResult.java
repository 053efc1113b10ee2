/*
 * Lombok data holder for one KPI metric result, pairing its ids, destinations and unit with
 * numeric results keyed by result type.
 */
package com.garlania.service.api.kpi;

import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.kpi.KpiMetricResultStatus;
import com.garlania.data.kpi.KpiMetricResultType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ApiKpiMetricResult {

    private List<KpiMetricDestinationType> destinations;

    private String id;

    private Long resultOptionId;

    private String kpiMetricId;

    private Map<KpiMetricResultType, Double> results;

    /**
     * Unlike the other fields this one is package-private, though Lombok still generates a public
     * getter and setter.
     */
    KpiMetricResultStatus status;

    private String unit;

}
