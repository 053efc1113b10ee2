/*
 * A shipment carries several orders from one shipper with one vehicle type. Its current location
 * and next destination track progress along the ordered destination list.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.transportation.VehicleType;

import java.util.List;

/** A shipment of the simulation model: orders carried together by vehicles of one type. */
public interface IShipment {

	/**
	 * The facility the shipment was sent from.
	 */
	ISourceSim<?> getShipper();

	VehicleType getVehicleType();

	List<IOrder> getOrders();

	/**
	 * @return every destination of the trip, in visiting order
	 */
	List<IDestinationSim<?>> getAllDestinations();

	IFacility<?> getCurrentLocation();

	IFacility<?> getNextDestination();
}
