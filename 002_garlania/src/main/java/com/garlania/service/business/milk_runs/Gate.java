/*
 * Describes one loading or unloading gate. It holds the vehicle type it serves, an amount, and a
 * function that turns a quantity and a product into a long duration.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;

import java.util.function.BiFunction;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Gate {

    /** Gate type: Loading or Unloading */
    private Type type;

    /** The running index of the gate */
    private int index;

    private Long gateDataId;

    private VehicleType vehicleType;

    private boolean universal;

    private String name;

    private int amount;

    private BiFunction<Double, Product, Long> amountAndProductToTimeSecFunction;

    public boolean canHandleVehicle(Vehicle vehicle) {
        // Only an exact vehicle-type match counts here. The universal flag is not consulted.
        return vehicleType == vehicle.getType();
    }

    public enum Type {
        Loading, Unloading
    }
}
