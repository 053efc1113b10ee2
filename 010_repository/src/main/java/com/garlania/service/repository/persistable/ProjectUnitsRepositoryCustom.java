package com.garlania.service.repository.persistable;

import com.garlania.data.basic.units.ProjectUnit;

import java.util.List;

/**
 * This interface provides methods to interact with the ProjectUnit entity.
 * @see ProjectUnit
 */
public interface ProjectUnitsRepositoryCustom {

    /**
     * This method retrieves all non-system project units for a particular scenario.
     * @param scenarioId The id of the scenario.
     * @return A List of all non-system project units.
     */
    @SuppressWarnings("unused")
    List<ProjectUnit> getAllScenarioNonSystemProjectUnits(Long scenarioId);
}
