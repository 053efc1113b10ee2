/*
 * Lombok data holder for one KPI comparison result, with builder, accessors, value equality and
 * both no-argument and all-argument constructors.
 */
package com.garlania.service.api.kpi;

import com.garlania.data.kpi.KpiMetricResultStatus;
import com.garlania.data.kpi.KpiMetricResultType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiKpiDashboardCompareResult {
  private String id;
  private Long resultOptionId;
  private String kpiMetricId;
  /**
   * Holds one Double per result type; a type with no entry yields null from the map.
   */
  private Map<KpiMetricResultType, Double> results;
  private KpiMetricResultStatus status;
}
