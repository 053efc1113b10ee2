/*
 * Static helpers that replace a stored measurement unit name with the name that the unit index
 * currently holds for the same id, keeping the stored name when the id isn't indexed.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.options.ResultOptionsMeasurementUnit;
import com.garlania.service.services.helpers.MeasurementUnitIndex;

import java.util.List;

public class KpiServiceUtils {
    private KpiServiceUtils() {
    }

    /**
     * Returns currentName when the id is not indexed or the names already match, and otherwise
     * returns the indexed name.
     */
    public static String resolveActualUnitName(Long unitId, String currentName, MeasurementUnitIndex unitIndex) {
        var indexed = unitIndex.find(unitId);
        if (indexed == null || indexed.getName().equals(currentName)) {
            return currentName;
        }

        return indexed.getName();
    }

    /**
     * Mutates the given units in place. setName is called for every unit, even when the name is
     * unchanged.
     */
    public static void resolveUnitNames(List<ResultOptionsMeasurementUnit> compareTableUnits, MeasurementUnitIndex unitIndex) {
        for (ResultOptionsMeasurementUnit compareTableUnit : compareTableUnits) {
            var id = compareTableUnit.getId();
            var name = compareTableUnit.getName();

            var unit = unitIndex.find(id);
            if (unit != null && !unit.getName().equals(name)) {
                name = unit.getName();
            }
            compareTableUnit.setName(name);
        }
    }
}
