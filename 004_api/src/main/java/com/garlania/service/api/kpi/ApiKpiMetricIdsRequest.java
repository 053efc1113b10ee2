/*
 * Request body carrying a list of KPI metric id strings, built via Lombok's builder or setters.
 */
package com.garlania.service.api.kpi;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ApiKpiMetricIdsRequest {

    private List<String> kpiMetricIds;
}
