/*
 * Indexes measurement units by id and by name for lookups during KPI transformation. Project units
 * are added first and scenario units only fill ids and names not yet present, so a project unit
 * wins over a scenario unit with the same id or name.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementUnitIndex {

    private final Map<Long, MeasurementUnit> unitsById = new HashMap<>();
    private final Map<String, MeasurementUnit> unitsByName = new HashMap<>();

    public MeasurementUnitIndex() {

    }

    public MeasurementUnitIndex(List<ProjectUnit> projectUnits, Collection<? extends MeasurementUnit> scenarioUnits) {
        // Among project units, a later one with the same id or name replaces the earlier one.
        for (ProjectUnit unit: projectUnits) {
            this.unitsById.put(unit.getId(), unit);
            this.unitsByName.put(unit.getName(), unit);
        }
        for (MeasurementUnit unit: scenarioUnits) {
            this.unitsById.putIfAbsent(unit.getId(), unit);
            this.unitsByName.putIfAbsent(unit.getName(), unit);
        }
    }

    /**
     * Gives an index in which every lookup returns null.
     */
    public static MeasurementUnitIndex empty() {
        return new MeasurementUnitIndex();
    }

    /**
     * Tries the exact name first, then compares the localised message of each stored name
     * case-insensitively with the given name. HashMap order decides which unit is returned if
     * several match.
     */
    public MeasurementUnit find(String name, LocalizedMessages lm) {
        MeasurementUnit unit = find(name);
        if (unit != null) {
            return unit;
        }
        for (String key: unitsByName.keySet()) {
            if (lm.getMessage(key).equalsIgnoreCase(name)) {
                return unitsByName.get(key);
            }
        }
        return null;
    }

    public MeasurementUnit find(Long id) {
        return unitsById.get(id);
    }

    public boolean exists(Long id) {
        return unitsById.containsKey(id);
    }

    public MeasurementUnit find(String name) {
        return unitsByName.get(name);
    }

    /**
     * The id must be indexed, otherwise find returns null and this throws a NullPointerException;
     * a unit with a null name yields an empty string.
     */
    public String actualizeUnitName(long unitId) {
        String actualName = find(unitId).getName();
        return actualName != null ? actualName : "";
    }
}
