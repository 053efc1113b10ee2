/*
 * Describes one shipment row of an editable table through column annotations: each annotated
 * getter or field becomes a column whose order, editor kind and header come from its
 * TableColumnInfo. Headers that carry a unit are built by static methods named in nameFunction.
 * Each of those methods reads a unit from the statistics settings of the passed
 * LastMileOptimizationData and appends its name to a message key. The amount tooltip and icon are
 * resolved through getErrorMessage and getInvalidIcon, inherited from ShipmentTableBaseRow. Lombok
 * supplies the accessors, toString and equality.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.TableColumnInfo;
import com.garlania.service.meta.table.TableInfo;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Because callSuper is true, two rows are equal only when the base-class fields also match, not
 * just the fields declared here.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@TableInfo
public class ShipmentTableRow extends ShipmentTableBaseRow {

    /**
     * Only delegates to the inherited getter, so its effect is to place column metadata on a
     * property the base class owns. The suffix icon is named by method, getInvalidVehicleTypeIcon,
     * and the error state by the ERROR_KEY_VEHICLE_TYPE key.
     */
    @Override
    @TableColumnInfo(name = "i18n-CustomTableHeaders_VehicleNumber", editor = EditorEnum.INTEGER_EDITOR, order = 4,
        suffixIconSupplier = "getInvalidVehicleTypeIcon", errorKey = "ERROR_KEY_VEHICLE_TYPE")
    public Integer getVehicleNumber() {
        return super.getVehicleNumber();
    }

    /**
     * Same plain delegation, placing the start date-time at order 5, right after the vehicle
     * number.
     */
    @Override
    @TableColumnInfo(name = "i18n-CustomTableHeaders_StartDate", editor = EditorEnum.DATE_TIME_EDITOR, order = 5)
    public LocalDateTime getStartDateTime() {
        return super.getStartDateTime();
    }

    /**
     * Unlike the start, the end date-time is declared here, and Lombok generates its accessors.
     */
    @TableColumnInfo(name = "i18n-CustomTableHeaders_EndDate", editor = EditorEnum.DATE_TIME_EDITOR, order = 6)
    private LocalDateTime endDateTime;

    /**
     * The header comes from getAmountColumnName and the tooltip from getAmountTooltip, and
     * showEmptyAsNA is set for this column.
     */
    @TableColumnInfo(name = "i18n-CustomTableHeaders_Amount",
        nameFunction = "getAmountColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR,
        order = 7,
        tooltipSupplier = "getAmountTooltip",
        showEmptyAsNA = true)
    private Double amount;
    /**
     * Joins the message key and the product unit's name with a comma and space, so a unit named kg
     * gives "i18n-CustomTableHeaders_Amount, kg". The nameFunction string above spells out this
     * method's name and parameter types, so a change to either must be mirrored there. A null
     * statistics settings or unit makes the chained calls throw NullPointerException.
     */
    public static String getAmountColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        var productUnit = rc.getStatisticsSettings().getProductUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_Amount", productUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_TotalDriveTime",
        nameFunction = "getTotalTravelTimeColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 8)
    private Double travelTime;
    /**
     * Same key-plus-unit pattern as the amount header, but the unit is the time unit from the
     * statistics settings.
     */
    public static String getTotalTravelTimeColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        MeasurementUnit timeUnit = rc.getStatisticsSettings().getTimeUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_TotalTravelTime", timeUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_TotalSlackTime",
        nameFunction = "getTotalSlackTimeColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 9)
    private Double slackTime;
    /**
     * Also reads the time unit, so the slack, travel and duration headers show the same unit
     * label.
     */
    public static String getTotalSlackTimeColumnName(LastMileOptimizationData rc,
        LocalizedMessages localizedMessages) {
        MeasurementUnit timeUnit = rc.getStatisticsSettings().getTimeUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_TotalSlackTime", timeUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_ShipmentDurationTime",
        nameFunction = "getShipmentDurationTimeColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 10)
    private Double shipmentDurationTime;
    public static String getShipmentDurationTimeColumnName(LastMileOptimizationData rc,
        LocalizedMessages localizedMessages) {
        MeasurementUnit timeUnit = rc.getStatisticsSettings().getTimeUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_ShipmentDurationTime", timeUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_TransportationCost",
        nameFunction = "getTransportationCostColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 11)
    private Double transportationCost;
    /**
     * The transportation, processing, route-cost and revenue headers all take the finances unit.
     */
    public static String getTransportationCostColumnName(LastMileOptimizationData rc,
        LocalizedMessages localizedMessages) {
        MeasurementUnit financesUnit = rc.getStatisticsSettings().getFinancesUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_TransportationCost", financesUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_ProcessingCost",
        nameFunction = "getProcessingCostColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 12)
    private Double processingCost;
    public static String getProcessingCostColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        var financesUnit = rc.getStatisticsSettings().getFinancesUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_ProcessingCost", financesUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_TotalRouteCost",
        nameFunction = "getTotalRouteCostColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 13)
    private Double routeCost;
    public static String getTotalRouteCostColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        var financesUnit = rc.getStatisticsSettings().getFinancesUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_TotalRouteCost", financesUnit.getName());
    }

    @TableColumnInfo(name = "i18n-CustomTableHeader_TotalCO2",
        nameFunction = "getCO2ColumnName()", editor = EditorEnum.DOUBLE_EDITOR, order = 14)
    private Double co2;
    /**
     * Takes no arguments, so the unit part is the fixed key i18n-Project-Unit-CO2 rather than a
     * name read from statistics settings. Its nameFunction string matches with an empty parameter
     * list.
     */
    public static String getCO2ColumnName() {
        return String.format("%s, %s", "i18n-CustomTableHeader_TotalCO2", "i18n-Project-Unit-CO2");
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_TotalRevenue",
        nameFunction = "getRevenueColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)",
        editor = EditorEnum.DOUBLE_EDITOR, order = 15)
    private Double revenue;

    public static String getRevenueColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        MeasurementUnit financesUnit = rc.getStatisticsSettings().getFinancesUnit();
        return String.format("%s, %s", "i18n-CustomTableHeaders_TotalRevenue", financesUnit.getName());
    }

    /**
     * Wired to the amount column through tooltipSupplier, and returns the inherited error message
     * for ERROR_KEY_AMOUNT.
     */
    public String getAmountTooltip() {
        return getErrorMessage("ERROR_KEY_AMOUNT");
    }

    /**
     * Resolves the icon for the same ERROR_KEY_AMOUNT key through the inherited getInvalidIcon.
     */
    public ApiTableChartData.Icon getInvalidAmountIcon() {
        return getInvalidIcon("ERROR_KEY_AMOUNT");
    }
}
