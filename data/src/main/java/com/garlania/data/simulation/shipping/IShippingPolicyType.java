/*
 * Declares the contract of a shipping policy's custom type. A run binds it with init, then adds
 * milk runs and availability hours, may cancel it, and later asks whether it serves a destination,
 * whether it pushes without orders and whether it ships only full vehicles.
 */
package com.garlania.data.simulation.shipping;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.path.MilkRunData;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;

/** Custom type of a {@link ShippingPolicy}: when and how shipments leave. */
public interface IShippingPolicyType {

	/**
	 * Binds the policy to the shipment generator of a source for a run.
	 */
	void init(VehicleType vehicleType, Object shipmentGenerator, PriorityType orderPriority, PriorityType destinationPriority,
			List<IDestinationSim> destinations, AProduct product, boolean aggregateToOneLocation);

	/** Lets the policy send the milk run to the given simulated destinations. */
	void addMilkrun(MilkRunData milkRun, List<IDestinationSim> destinations);

	/** Limits departures to the days and hours. */
	void addAvailabilityHours(List<DayOfWeek> days, LocalTime start, LocalTime end);

	/** Stops the policy: it sends nothing more. */
	void cancel();

	/** @return true when the policy ships to a simulated destination built from the data */
	boolean containsDestinationWithData(FacilityData<?> data);

	/**
	 * The vehicle type handed to init; in AShippingPolicyType a Lombok getter supplies it, and it
	 * is null before init.
	 */
	VehicleType getVehicleType();

	/** The product the policy was bound to by {@link #init}. */
	AProduct getProduct();

	/** @return true when shipments are pushed without waiting for orders */
	boolean isPush();

	/** @return true when vehicles leave only full */
	boolean isFTL();
}
