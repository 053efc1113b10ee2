/*
 * Carries the shared inputs that the KPI helper methods read: the scenario, unit lookup data,
 * localisation, and the managers used to resolve runs and load statistics.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Map;

/**
 * Records keep their components as passed, so both maps are the caller's own instances and no
 * copies are made.
 */
public record KpiTransformationContext(
        Scenario scenario,
        ScenarioUnitConverter scenarioUnitConverter,
        MeasurementUnitIndex measurementUnitIndex,
        LocalizedMessages localizedMessages,
        Map<String, Pair<Long, String>> targetUnitMap,
        Map<String, String> compareTableUnitsMap,
        RunManager runManager,
        ContainerStatisticsManager containerStatisticsManager,
        ProjectUnitManager projectUnitManager,
        ExperimentManager experimentManager,
        KpiMetricToApiMapper kpiMetricToApiMapper
) {

    /**
     * Delegates to the scenario, which must be non-null.
     */
    public long getProjectId() {
        return scenario.getProjectId();
    }
}
