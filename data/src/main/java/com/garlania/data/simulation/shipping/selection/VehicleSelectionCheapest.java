package com.garlania.data.simulation.shipping.selection;

import com.garlania.data.simulation.shipping.IVehicleSelectionType;

/** Chooses the vehicle type with the lowest transportation cost. */
public class VehicleSelectionCheapest implements IVehicleSelectionType {
}
