/*
 * Holds one vehicle's routing limits and converts its capacity to a scaled long and its speed to
 * meters per second.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * One vehicle of the routing task, starting at its depot. Capacity is in the task volume unit,
 * speed in km/h.
 */
@Data
@Builder
public class Vehicle {
	private VehicleType type;

	private Depot depot;

	private Double speedKmH;

	private Double capacity;

	/** Longest route the vehicle may drive, in seconds */
	private Long maxRouteTimeSec;

	/** Most locations the vehicle may visit on its route */
	private long maxLocations;

	/** Products this vehicle type may deliver from its depot, per destination */
	private Map<IDestinationData, Set<Product>> destinationToProducts;

	/**
	 * Capacity scaled by 10^volumePrecision and truncated to a long, the same scaling as
	 * {@link Order#getLongQuantity(int)}; 0 when no capacity is set.
	 */
	public long getLongCapacity(int volumePrecision) {
		// Truncates rather than rounds: capacity 2.75 at precision 1 gives 27.5, then 27.
		return Optional.ofNullable(capacity)
			.map(c -> c * Math.pow(10, volumePrecision))
			.orElse(0.0)
			.longValue();
	}

	/**
	 * Speed in meters per second; 36 km/h gives 10 m/s.
	 */
	public double getSpeedMS() {
		// speedKmH must be set; unboxing a null throws NullPointerException.
		return speedKmH / 3.6;
	}
}
