package com.garlania.data.simulation.shipping.selection;

import com.garlania.data.simulation.shipping.IVehicleSelectionType;

/** Chooses the vehicle type whose capacity fits the load best. */
public class VehicleSelectionClosestFit implements IVehicleSelectionType {
}
