/*
 * Adds drive time and distance as editable number columns to the milk-run row. Their headers are
 * built at runtime by static name functions that append the unit name from the statistics
 * settings. The product id set carries no column annotation.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.TableColumnInfo;
import com.garlania.service.meta.table.TableInfo;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@TableInfo
public class MilkRunTableRow extends MilkRunTableBaseRow {
    /**
     * The nameFunction string names the static method below by its full parameter signature, so
     * any rename or parameter change there must be mirrored here.
     */
    @TableColumnInfo(name = "i18n-CustomTableHeaders_TotalDriveTime",
            nameFunction = "getShipmentDurationTimeColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
            editor = EditorEnum.DOUBLE_EDITOR,
            order = 3)
    private Double driveTime;

    @TableColumnInfo(name = "i18n-CustomTableHeaders_TotalDistance",
            nameFunction = "getTotalDistanceColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
            editor = EditorEnum.DOUBLE_EDITOR,
            order = 4)
    private Double distance;

    private Set<Long> productsIds;

    /**
     * The header is the key plus the time unit's name, e.g. a unit named "h" gives
     * "i18n-CustomTableHeaders_ShipmentDurationTime, h". The key differs from this column's
     * annotation name.
     */
    public static String getShipmentDurationTimeColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        MeasurementUnit timeUnit = rc.getStatisticsSettings().getTimeUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_ShipmentDurationTime", timeUnit.getName());
    }

    public static String getTotalDistanceColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        // Despite its name, this variable holds the distance unit, not a time unit.
        MeasurementUnit timeUnit = rc.getStatisticsSettings().getDistanceUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_TotalDistance", timeUnit.getName());
    }
}
