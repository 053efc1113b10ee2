/*
 * Holds the run-time bindings every shipping policy type needs and answers the common questions
 * about them. A run first binds the policy with init, then may add milk runs and availability
 * hours; containsDestinationWithData and isAvailable read the state those calls leave. All fields
 * are transient, so Java serialization skips them, and Lombok's getters supply getVehicleType and
 * getProduct of IShippingPolicyType. Subclasses change isPush, isFTL or isAvailable and add their
 * own parameters.
 */
package com.garlania.data.simulation.shipping;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.path.MilkRunData;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/** Keeps what {@link #init} and the other set-up calls give to a shipping policy. */
@Getter
public abstract class AShippingPolicyType implements IShippingPolicyType {

	private transient VehicleType vehicleType;
	private transient Object shipmentGenerator;
	private transient PriorityType orderPriority;
	private transient PriorityType destinationPriority;
	private transient List<IDestinationSim> destinations = new ArrayList<>();
	private transient AProduct product;
	private transient boolean aggregateToOneLocation;
	private final transient Map<MilkRunData, List<IDestinationSim>> milkRuns = new LinkedHashMap<>();
	private final transient List<DayOfWeek> days = new ArrayList<>();
	private transient LocalTime startTime;
	private transient LocalTime endTime;
	/** Set by {@link #cancel()}; a cancelled policy is never available again. */
	private transient boolean cancelled;

	@Override
	public void init(VehicleType vehicleType, Object shipmentGenerator, PriorityType orderPriority, PriorityType destinationPriority,
			List<IDestinationSim> destinations, AProduct product, boolean aggregateToOneLocation) {
		this.vehicleType = vehicleType;
		this.shipmentGenerator = shipmentGenerator;
		this.orderPriority = orderPriority;
		this.destinationPriority = destinationPriority;
		// Keeps the caller's list object, not a copy, so later changes to that list show here.
		this.destinations = destinations;
		this.product = product;
		this.aggregateToOneLocation = aggregateToOneLocation;
	}

	@Override
	public void addMilkrun(MilkRunData milkRun, List<IDestinationSim> destinations) {
		// A milk run added again under an equal key replaces its earlier destination list; the map
		// keeps first-insertion order.
		milkRuns.put(milkRun, destinations);
	}

	@Override
	public void addAvailabilityHours(List<DayOfWeek> days, LocalTime start, LocalTime end) {
		// Days accumulate over calls, while each call replaces the start and end times.
		this.days.addAll(days);
		this.startTime = start;
		this.endTime = end;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean containsDestinationWithData(FacilityData<?> data) {
		// Compares facility data by identity, over the direct destinations and every milk-run
		// list.
		return destinations.stream().anyMatch(d -> d.getData() == data)
				|| milkRuns.values().stream().flatMap(List::stream).anyMatch(d -> d.getData() == data);
	}

	/** @return true when a departure is allowed at the day and time */
	public boolean isAvailable(DayOfWeek day, LocalTime time) {
		// Empty days allow any day, a null bound is open, and both bounds are inclusive: with
		// 08:00 to 17:00, 17:00 passes and 17:00:01 fails. A cancelled policy fails whatever the
		// day and time.
		return !cancelled && (days.isEmpty() || days.contains(day))
				&& (startTime == null || !time.isBefore(startTime))
				&& (endTime == null || !time.isAfter(endTime));
	}

	@Override
	public boolean isPush() {
		return false;
	}

	@Override
	public boolean isFTL() {
		return false;
	}
}
