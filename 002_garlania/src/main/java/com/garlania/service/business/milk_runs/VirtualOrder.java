package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a virtual version of an order, wrapping the original order
 * with its own properties for gate, unloading and processing time. The order data itself
 * is delegated to the original order.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@SuperBuilder(toBuilder = true)
public class VirtualOrder extends Order implements GateHolder, ProcessingNode {

    // Original order
    private Order originalOrder;

    // Assigned gate to the order
    private Gate gate;

    // Time required to unload
    private long timeUnloadingSec;

    // Time required to process
    private long timeProcessingSec;

    /**
     * Every getter below reads from originalOrder, so it must be set before any call, or these
     * getters throw NullPointerException. The Order state held by this instance itself is ignored
     * by these getters.
     */
    @Override
    public Location getLocation() {
        return originalOrder.getLocation();
    }

    @Override
    public String getName() {
        // The name is taken from the original order's facility, not from an order-level name.
        return originalOrder.getFacilityData().getName();
    }

    @Override
    public IDestinationData getFacilityData() {
        return originalOrder.getFacilityData();
    }

    @Override
    public LocalDateTime getDateTime() {
        return originalOrder.getDateTime();
    }

    @Override
    public List<TimeWindow> getTimeWindows() {
        return originalOrder.getTimeWindows();
    }

    @Override
    public Product getProduct() {
        return originalOrder.getProduct();
    }

    @Override
    public Double getQuantity() {
        return originalOrder.getQuantity();
    }

    /**
     * Fetches the quantity of the demand, converted into the delivered product's unit.
     */
    @Override
    public Double getQuantityInProductUnit() {
        return originalOrder.getQuantityInProductUnit();
    }

    @Override
    public DemandData getDemand() {
        return originalOrder.getDemand();
    }

    @Override
    public Set<PathInfo> getPathInfosFrom() {
        return originalOrder.getPathInfosFrom();
    }

    @Override
    public Set<PathInfo> getPathInfosTo() {
        return originalOrder.getPathInfosTo();
    }

    @Override
    public boolean isAtSameGate(@NotNull GateHolder otherGateHolder) {
        // Only another VirtualOrder can share a gate, so any other GateHolder gives false.
        if(!(otherGateHolder instanceof VirtualOrder otherOrder)) {
            return false;
        }
        // A universal gate on either side never counts as shared. Facility and vehicle type are
        // compared by reference, so equal but distinct instances count as different.
        return !(getGate().isUniversal() || otherOrder.getGate().isUniversal()) && getFacilityData() == otherOrder.getFacilityData() && getGate().getVehicleType() == otherOrder.getGate().getVehicleType();
    }

    /**
     * Time processing plus the time to unload for a vehicle
     * @return sum of both
     */
    @Override
    public long getTimeProcessingPlusGateProcessingSec() {
        // Example: 600 s processing plus 900 s unloading gives 1500 s.
        return timeProcessingSec + timeUnloadingSec;
    }
}
