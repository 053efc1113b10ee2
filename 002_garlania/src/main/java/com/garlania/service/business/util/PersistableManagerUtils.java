/*
 * Builds ChangeModel records, tagged with a project and scenario, that name which result views a
 * measurement-unit change affects.
 */
package com.garlania.service.business.util;

import com.garlania.service.business.command.ChangeModel;

import java.util.ArrayList;
import java.util.List;

public class PersistableManagerUtils {

  /**
   * Returns two entries, for the KPI metrics and dashboard KPI compare result types, both with
   * rcId -1 rather than a specific id.
   */
  public static List<ChangeModel> createMeasurementUnitChangeModelList(Long projectId, Long scenarioId) {
    final var changes = new ArrayList<ChangeModel>();
    changes.add(ChangeModel
        .builder()
        .projectId(projectId)
        .scenarioId(scenarioId)
        .rcId(-1L)
        .type("kpi-metrics-results")
        .build());
    changes.add(ChangeModel
        .builder()
        .projectId(projectId)
        .scenarioId(scenarioId)
        .rcId(-1L)
        .type("dashboard-kpi-compare-results")
        .build());

    return changes;
  }

  /**
   * Single-entry variant for the KPI metrics type that carries the caller's rcId.
   */
  public static ChangeModel createMeasurementUnitChangeModel(Long projectId, Long scenarioId, Long rcId) {
    return ChangeModel
        .builder()
        .projectId(projectId)
        .scenarioId(scenarioId)
        .rcId(rcId)
        .type("kpi-metrics-results")
        .build();
  }
}
