/*
 * Base class for rows of a last-mile optimization result. Each row wraps a
 * LastMileOptimizationNode held in source and a map from error key to message. Most source getters
 * go through Optional, so they return null when no source is set. The icon getters look up an
 * error message by one of the ERROR_KEY constants and turn it into an attention icon whose tooltip
 * is that message. Subclasses supply the status, and Lombok's @Data generates accessors, equality
 * and toString over the two fields.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.service.api.charts.ApiTableChartData;

import java.util.Map;
import java.util.Optional;

import lombok.Data;

@Data
public abstract class ALastMileOptimizationEntity implements HashId {
    /**
     * Keys into errorKeyToError. Each icon getter below reads one of these keys.
     */
    public static final String ERROR_KEY_SOURCE = "ERROR_KEY_SOURCE";
    public static final String ERROR_KEY_DESTINATION = "ERROR_KEY_DESTINATION";
    public static final String ERROR_KEY_VEHICLE_TYPE = "ERROR_KEY_VEHICLE_TYPE";
    public static final String ERROR_KEY_AMOUNT = "ERROR_KEY_AMOUNT";

    // Names of the icon/tooltip getters, referenced by name elsewhere
    public static final String GET_INVALID_VEHICLE_TYPE_ICON_METHOD = "getInvalidVehicleTypeIcon";
    public static final String GET_INVALID_SOURCE_ICON_METHOD = "getInvalidSourceIcon";
    public static final String GET_INVALID_DESTINATION_ICON_METHOD = "getInvalidDestinationIcon";
    public static final String GET_INVALID_AMOUNT_METHOD = "getAmountTooltip";


    protected LastMileOptimizationNode source;

    /**
     * A null map is treated like an empty one, so no icon or message is produced for any key.
     */
    protected Map<String, String> errorKeyToError;

    abstract public Status getStatus();

    public ISourceData getSourceFacility() {
        // The cast assumes that the node's facility implements ISourceData, and a facility of any
        // other type throws ClassCastException.
        return Optional.ofNullable(source).map(s -> (ISourceData) s.getFacility()).orElse(null);
    }

    public VehicleType getVehicleType() {
        return Optional.ofNullable(source).map(LastMileOptimizationNode::getVehicleType).orElse(null);
    }

    public VehicleType getVehicleTypeOrWrapper() {
        return Optional.ofNullable(source).map(LastMileOptimizationNode::getVehicleTypeOrWrapper).orElse(null);
    }

    public Long getVehicleTypeId() {
        return Optional.ofNullable(source).map(LastMileOptimizationNode::getVehicleTypeId).orElse(null);
    }

    /**
     * Prefers the linked VehicleType's name and falls back to the name stored on the node. For
     * example, a node with no vehicle type and vehicle name "Van A" yields "Van A".
     */
    protected String getVehicleName() {
        return Optional.ofNullable(source)
                .map(s -> (String) Optional.ofNullable(s.getVehicleType())
                        .map(VehicleType::getName).orElse(s.getVehicleName())).orElse(null);
    }

    protected Integer getVehicleNumber() {
        return Optional.ofNullable(source).map(LastMileOptimizationNode::getVehicleNumber).orElse(null);
    }

    protected String getSourceName() {
        return Optional.ofNullable(getSourceFacility()).map(IPersistable::getName).orElse(getSource().getFacilityName());
    }

    public ApiTableChartData.Icon getInvalidSourceIcon() {
        return getInvalidIcon(ERROR_KEY_SOURCE);
    }

    public ApiTableChartData.Icon getInvalidDestinationIcon() {
        return getInvalidIcon(ERROR_KEY_DESTINATION);
    }

    public ApiTableChartData.Icon getInvalidVehicleTypeIcon() {
        return getInvalidIcon(ERROR_KEY_VEHICLE_TYPE);
    }

    /**
     * Returns null when the map or the key's entry is missing. For example, with
     * {ERROR_KEY_SOURCE: "No facility"}, the source icon is an orange ATTENTION icon with tooltip
     * "No facility", while the destination icon is null.
     */
    protected ApiTableChartData.Icon getInvalidIcon(String errorKey) {
        final String error = Optional.ofNullable(errorKeyToError).map(m -> m.get(errorKey)).orElse(null);
        if (null != error) {
            return ApiTableChartData.Icon.builder()
                    .icon(ApiTableChartData.Icon.Type.ATTENTION)
                    .color("#F08621")
                    .tooltip(error)
                    .build();
        }
        return null;
    }

    /**
     * Uses the same lookup as getInvalidIcon but returns the raw message instead of an icon.
     */
    protected String getErrorMessage(String errorKey) {
        return Optional.ofNullable(errorKeyToError).map(m -> m.get(errorKey)).orElse(null);
    }
}
