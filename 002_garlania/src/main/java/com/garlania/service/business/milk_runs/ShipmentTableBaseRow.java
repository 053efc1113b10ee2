/*
 * Presents one shipment as a table row: annotated getters supply the ID, source, destinations and
 * vehicle type columns in order 0 to 3, each tied to an error key and a suffix icon method name.
 * getHash builds the row's internal ID from the shipment number, the source and the destination
 * facility IDs. Destination and source data come from the row's fields and the inherited source.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.IPersistable;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.business.milk_runs.util.HashUtils;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.TableColumnInfo;
import com.garlania.service.meta.table.TableInfo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@TableInfo
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Data
public class ShipmentTableBaseRow extends ALastMileOptimizationEntity implements HashId {

    /**
     * Used both as the ID column's errorKey and as the argument in getInvalidProductIcon, so the
     * two stay in step.
     */
    public static final String ERROR_KEY_PRODUCT = "ERROR_KEY_PRODUCT";
    /**
     * Must match the name of getInvalidProductIcon below; renaming that method without updating
     * this string breaks the column's icon lookup.
     */
    public static final String GET_INVALID_PRODUCT_ICON_METHOD = "getInvalidProductIcon";

    private List<LastMileOptimizationNode> destinations;
    private Long shipmentNumber;
    /**
     * Get status
     *
     * @return value of status
     */
    @Getter
    private Status status;
    private LocalDateTime startDateTime;

    @TableColumnInfo(
            name = "i18n-CustomTableHeaders_ID",
            editor = EditorEnum.TEXT_EDITOR,
            order = 0,
            suffixIconSupplier = GET_INVALID_PRODUCT_ICON_METHOD,
            errorKey = ERROR_KEY_PRODUCT
    )
    public String getStringShipmentId() {
        // With a null shipmentNumber, String.format prints "Shipment #null" rather than throwing.
        return String.format("Shipment #%d", shipmentNumber);
    }

    @Override
    @TableColumnInfo(
            name = "i18n-CustomTableHeaders_Source",
            editor = EditorEnum.TEXT_EDITOR,
            order = 1,
            suffixIconSupplier = "getInvalidSourceIcon",
            errorKey = "ERROR_KEY_SOURCE"
    )
    public String getSourceName() {
        return super.getSourceName();
    }

    @TableColumnInfo(
            name = "i18n-CustomTableHeaders_Destinations",
            editor = EditorEnum.TEXT_EDITOR,
            order = 2,
            suffixIconSupplier = "getInvalidDestinationIcon",
            errorKey = "ERROR_KEY_DESTINATION"
    )
    public String getDestinationsString() {

        // Skips destinations repeating an earlier facility key, then drops those with no name, so
        // destinations A, B, A give "A, B".
        return destinations.stream()
                .filter(StreamUtil.distinctByKey(LastMileOptimizationNode::getFacilityIdOrFromWrapper))
                .map(d ->
                        Optional.ofNullable(d.getWrapperOrFacility())
                                .map(IPersistable::getName)
                                .orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }

    @Override
    @TableColumnInfo(
            name = "i18n-CustomTableHeaders_VehicleType",
            editor = EditorEnum.TEXT_EDITOR,
            order = 3,
            suffixIconSupplier = "getInvalidVehicleTypeIcon",
            errorKey = "ERROR_KEY_VEHICLE_TYPE"
    )
    public String getVehicleName() {
        return super.getVehicleName();
    }

    /**
     * Hash of the shipment number, the source vehicle type and facility and the destination facilities.
     *
     * @return the hash
     */
    @Override
    @TableColumnInfo(type = TableColumnInfo.Type.INTERNAL_ID)
    public String getHash() {
        // Unlike the display string, destinations are not deduplicated here and their order
        // counts. A null ID becomes an empty string, so the value's position still holds; a source
        // with no vehicle type and facility 5 gives the parts "", "5".
        return HashUtils.getHashInternal(
                StreamUtil.concatStreams(
                        Stream.of(String.valueOf(shipmentNumber)),
                        Stream.of(Optional.ofNullable(source.getVehicleTypeIdOrFromWrapper()).map(String::valueOf).orElse("")),
                        Stream.of(Optional.ofNullable(source.getFacilityIdOrFromWrapper()).map(String::valueOf).orElse("")),
                        destinations.stream()
                                .map(d -> Optional.ofNullable(d.getFacilityIdOrFromWrapper())
                                        .map(String::valueOf)
                                        .orElse(""))
                ));
    }

    public ApiTableChartData.Icon getInvalidProductIcon() {
        // Passes the same key the ID column declares as its errorKey.
        return getInvalidIcon(ERROR_KEY_PRODUCT);
    }
}
