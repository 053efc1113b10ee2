package com.garlania.data.simulation.shipping;

/** Custom type of a {@link com.garlania.data.simulation.path.PathSelectionMode}: how a vehicle type is chosen. */
public interface IVehicleSelectionType {
}
