/*
 * Lombok data holder for a KPI result value, its percentage difference and an iteration id.
 */
package com.garlania.service.api.kpi;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ApiKpiMetricResultDetails {

    private Double value;

    private Double percentageDifference;

    private Long iterationId;

}
