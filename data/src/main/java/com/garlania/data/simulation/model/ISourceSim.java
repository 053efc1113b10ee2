/*
 * Shipping side of a facility: it creates shipment agents, takes over restored shipments and keeps
 * count of free vehicles per vehicle type.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.initial_state.InitialStateDateType;

import java.time.LocalDateTime;

/** A facility that ships products: site or supplier. */
public interface ISourceSim<T extends FacilityData<?>> extends IFacility<T> {

	/**
	 * @return a new shipment agent of this facility's shipment type
	 */
	Object createShipment();

	/** Takes over a shipment restored from an initial state. */
	void init(IShipment shipment);

	/**
	 * Restored-shipment variant that also receives a date and a dateType saying how that date
	 * relates to the shipment's current step.
	 */
	void init(IShipment shipment, InitialStateDateType dateType, LocalDateTime dateTime);

	/**
	 * @return true when the facility has its own vehicles of this type
	 */
	boolean hasFleet(VehicleType vehicleType);

	/**
	 * @return number of free vehicles of the type, negative for an unlimited fleet
	 */
	int availableVehicles(VehicleType vehicleType);

	/**
	 * Takes count vehicles of the type out of the free ones reported by availableVehicles.
	 */
	void reserveVehicles(VehicleType vehicleType, int count);
}
