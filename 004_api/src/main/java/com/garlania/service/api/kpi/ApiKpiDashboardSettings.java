/*
 * Lombok data holder for dashboard display and comparison options, created through the generated
 * builder or constructors, changed through setters and compared by value.
 */
package com.garlania.service.api.kpi;

import com.garlania.data.kpi.KpiMetricResultType;

import java.util.List;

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
public class ApiKpiDashboardSettings {
  /**
   * Flags here are boxed Booleans, so an unset flag is null rather than false.
   */
  private Boolean showKpiValue;
  private Boolean enableComparison;
  private ApiKpiOption compareScenario;
  private Boolean compareWithPreviousResult;
  private ApiKpiOption compareResult;
  private ApiKpiOption compareResultOption;
  private Boolean compareWithSimilarVariationParameterValues;
  private Boolean expandedView;
  private ApiKpiOption visibleIteration;
  private KpiMetricResultType visibleMetricResultType;
  /**
   * Stored as given by the setter or builder, with no check for duplicates or nulls.
   */
  private List<String> orderMetricIdList;
}
