/*
 * Receiving side of a facility: it creates order agents and takes over shipments that were
 * restored from an initial state.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.initial_state.InitialStateDateType;

import java.time.LocalDateTime;

/** A facility that receives products: site or customer. */
public interface IDestinationSim<T extends FacilityData<?>> extends IFacility<T> {

	/**
	 * @return a new order agent of this facility's order type
	 */
	Object createOrder();

	/** Takes over a shipment restored from an initial state. */
	void init(IShipment shipment);

	/**
	 * Restored-shipment variant that also receives a date and a dateType saying how that date
	 * relates to the shipment's current step.
	 */
	void init(IShipment shipment, InitialStateDateType dateType, LocalDateTime dateTime);
}
