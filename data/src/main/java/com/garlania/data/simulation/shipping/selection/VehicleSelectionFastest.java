package com.garlania.data.simulation.shipping.selection;

import com.garlania.data.simulation.shipping.IVehicleSelectionType;

/** Chooses the vehicle type with the shortest travel time. */
public class VehicleSelectionFastest implements IVehicleSelectionType {
}
