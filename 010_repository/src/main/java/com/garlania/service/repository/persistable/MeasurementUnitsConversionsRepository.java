package com.garlania.service.repository.persistable;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * This interface provides methods to interact with the MeasurementUnitsConversionRuleGlobal entity.
 * @see MeasurementUnitsConversionRuleGlobal
 */
@Repository
public interface MeasurementUnitsConversionsRepository extends JpaRepository<MeasurementUnitsConversionRuleGlobal, Long> {

    /**
     * This method finds a conversion rule for the given unitFrom, unitTo, and projectId.
     * @param unitFrom The unit to convert from.
     * @param unitTo The unit to convert to.
     * @param projectId The id of the project.
     * @return An Optional containing the found conversion rule, if it exists.
     */
    Optional<MeasurementUnitsConversionRuleGlobal> findByUnitFromAndUnitToAndProjectId(ProjectUnit unitFrom, ProjectUnit unitTo, Long projectId);
    
    /**
     * This method finds all conversion rules for the given projectId.
     * @param projectId The id of the project.
     * @return A List of all found conversion rules.
     */
    List<MeasurementUnitsConversionRuleGlobal> findAllByProjectId(Long projectId);

    /**
     * This method finds all conversion rules for the given projectId, unitFromType, and unitToType.
     * @param projectId The id of the project.
     * @param unitFromType The type of the unit to convert from.
     * @param unitToType The type of the unit to convert to.
     * @return A List of all found conversion rules.
     */
    List<MeasurementUnitsConversionRuleGlobal> findAllByProjectIdAndUnitFromUnitTypeAndUnitToUnitType(Long projectId, MeasurementUnitType unitFromType, MeasurementUnitType unitToType);
}
