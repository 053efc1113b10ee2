package com.garlania.service.repository.persistable;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * This interface provides methods to interact with the ProjectUnit entity.
 * @see ProjectUnit
 */
@Repository
public interface ProjectUnitsRepository extends JpaRepository<ProjectUnit, Long>, ProjectUnitsRepositoryCustom {

    /**
     * This method finds all project units with the given unitType and projectId.
     * @param unitType The type of the unit.
     * @param projectId The id of the project.
     * @return A List of all found project units.
     */
    List<ProjectUnit> findAllByUnitTypeAndProjectId(MeasurementUnitType unitType, Long projectId);

    /**
     * This method finds all project units with the given projectId.
     * @param projectId The id of the project.
     * @return A List of all found project units.
     */
    List<ProjectUnit> findAllByProjectId(Long projectId);

    /**
     * This method finds a project unit with the given unitType, name, and projectId.
     * @param unitType The type of the unit.
     * @param name The name of the unit.
     * @param projectId The id of the project.
     * @return The found project unit.
     */
    ProjectUnit findByUnitTypeAndNameAndProjectId(MeasurementUnitType unitType, String name, Long projectId);

    /**
     * This method finds all project units with the given unitType and name.
     * @param unitType The type of the unit.
     * @param name The name of the unit.
     * @return A List of all found project units.
     */
    List<ProjectUnit> findAllByUnitTypeAndName(MeasurementUnitType unitType, String name);

    /**
     * This method finds all project units with the given projectId, unitType, and names in the provided collection.
     * @param projectId The id of the project.
     * @param unitType The type of the unit.
     * @param names The names of the units.
     * @return A List of all found project units.
     */
    List<ProjectUnit> findAllByProjectIdAndUnitTypeAndNameIn(Long projectId, MeasurementUnitType unitType, Collection<String> names);

    /**
     * This method finds all enabled project units with the given projectId.
     * @param projectId The id of the project.
     * @return A List of all found enabled project units.
     */
    default List<ProjectUnit> findAllByProjectIdEnabledOnly(Long projectId) {
        // Filtering happens in memory after every unit of the project is loaded, so disabled units
        // are still fetched; a project with no units yields an empty list.
        return findAllByProjectId(projectId).stream()
                .filter(ProjectUnit::isEnabled)
                .collect(Collectors.toList());
    }

    /**
     * This method finds all system project units with the given unitType and projectId.
     * @param unitType The type of the unit.
     * @param projectId The id of the project.
     * @return A List of all found system project units.
     */
    default List<ProjectUnit> findAllByUnitTypeSystemOnly(MeasurementUnitType unitType, Long projectId) {
        // Scoped to one project even though the name mentions only the unit type. The system flag
        // is checked per entity after the query, while findAllByProjectIdAndSystem filters the
        // flag in the database instead.
        return findAllByUnitTypeAndProjectId(unitType, projectId).stream()
                .filter(ProjectUnit::isSystem)
                .collect(Collectors.toList());
    }

    /**
     * This method finds all enabled project units with the given unitType and projectId.
     * @param unitType The type of the unit.
     * @param projectId The id of the project.
     * @return A List of all found enabled project units.
     */
    default List<ProjectUnit> findAllByUnitTypeEnabledOnly(MeasurementUnitType unitType, Long projectId) {
        // Same in-memory filtering as findAllByProjectIdEnabledOnly, but the derived query first
        // narrows the rows to one unit type within the project, so fewer units are loaded.
        return findAllByUnitTypeAndProjectId(unitType, projectId).stream()
                .filter(ProjectUnit::isEnabled)
                .collect(Collectors.toList());
    }

    /**
     * This method finds all project units with the given unitType, name, and projectId.
     * @param unitType The type of the unit.
     * @param name The name of the unit.
     * @param projectId The id of the project.
     * @return A List of all found project units.
     */
    List<ProjectUnit> findAllByUnitTypeAndNameAndProjectId(MeasurementUnitType unitType, String name, Long projectId);

    /**
     * This method finds all project units with the given projectId and system flag.
     * @param projectId The id of the project.
     * @param system The system flag of the unit.
     * @return A List of all found project units.
     */
    List<ProjectUnit> findAllByProjectIdAndSystem(Long projectId, boolean system);
}
