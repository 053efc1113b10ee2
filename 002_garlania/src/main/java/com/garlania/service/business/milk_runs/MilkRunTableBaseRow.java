/*
 * Milk-run rows for a table: the inherited source name, the vehicle name and the destination list
 * are exposed as text columns with validation icons and error keys, and an internal id is hashed
 * from the row's ids. The destination nodes are kept in one list. Each column getter reads that
 * list on demand, so no derived value goes stale when the list is replaced.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.service.business.milk_runs.util.HashUtils;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.TableColumnInfo;
import com.garlania.service.meta.table.TableInfo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@TableInfo
public class MilkRunTableBaseRow extends ALastMileOptimizationEntity implements HashId {
    private List<LastMileOptimizationNode> destination;
    private Status status;

    /**
     * Column order 0. Destinations take 1 and the vehicle 2, and the subclass continues at 3 and
     * 4.
     */
    @TableColumnInfo(name = "i18n-CustomTableHeaders_Source",
            editor = EditorEnum.TEXT_EDITOR,
            order = 0,
            suffixIconSupplier = "getInvalidSourceIcon",
            errorKey = "ERROR_KEY_SOURCE")
    @Override
    public String getSourceName() {
        return super.getSourceName();
    }

    /**
     * Returns null, not an empty list, when no destination list is set. Nodes whose facility is
     * null are dropped, so the result can be shorter than the destination list.
     */
    public List<IDestinationData> getDestinationFacilities() {
        return Optional.ofNullable(destination)
                .map(d -> d.stream()
                        .map(n -> (IDestinationData) n.getFacility())
                        .filter(Objects::nonNull)
                        .toList())
                .orElse(null);
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_VehicleType",
            editor = EditorEnum.TEXT_EDITOR,
            order = 2,
            suffixIconSupplier = "getInvalidVehicleTypeIcon",
            errorKey = "ERROR_KEY_VEHICLE_TYPE")
    @Override
    public String getVehicleName() {
        return super.getVehicleName();
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_Destinations",
            editor = EditorEnum.TEXT_EDITOR,
            order = 1,
            suffixIconSupplier = "getInvalidDestinationIcon",
            errorKey = "ERROR_KEY_DESTINATION"
    )
    public String getDestinationsCommaSeparatedList() {
        // Falls back to the node's stored facility name when no facility object is attached. For
        // example, a node with a facility named "Depot" and a node without one whose name is "X"
        // give "Depot, X". An empty list gives "" and a null list gives null.
        return Optional.ofNullable(destination)
                .map(d -> d.stream()
                        .map(n -> Optional.ofNullable(n.getFacility())
                                .map(IPersistable::getName)
                                .orElse(n.getFacilityName()))
                        .collect(Collectors.joining(", ")))
                .orElse(null);
    }

    @Override
    @TableColumnInfo(type = TableColumnInfo.Type.INTERNAL_ID)
    public String getHash() {
        // Builds the id from the vehicle type id, then the source facility id, then each
        // destination's facility id, in list order, with a null id becoming "". For example,
        // vehicle 7, no source facility and destinations 3 and 5 give "7", "", "3", "5".
        // Reordering the destinations therefore changes the hash.
        return HashUtils.getHashInternal(StreamUtil.concatStreams(
                Stream.of(Optional.ofNullable(source.getVehicleTypeIdOrFromWrapper())
                        .map(String::valueOf)
                        .orElse("")),
                Stream.of(Optional.ofNullable(source.getFacilityIdOrFromWrapper())
                        .map(String::valueOf)
                        .orElse("")),
                destination.stream().map(d -> Optional.ofNullable(d.getFacilityIdOrFromWrapper())
                        .map(String::valueOf)
                        .orElse(""))
        ));
    }
}
