package com.garlania.data.basic.demand;

import java.time.LocalDateTime;
import java.util.Random;

/**
 * Custom type of a {@link DemandData} (and {@link DemandForecast}): when a customer orders and how
 * much. Dates run from the scenario start; periods are in days.
 */
public interface IDemandType {

	/**
	 * The date of order number index, given the date of the previous order (the scenario start for
	 * index 0); null when there is no such order.
	 */
	LocalDateTime getOrderDate(int index, LocalDateTime previous, Random random);

	/** The quantity of order number index, in product units. */
	double getOrderQuantity(int index, Random random);

	/** Expected quantity ordered in [start, end), for a scenario starting at scenarioStart. */
	double getTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart);

	/** Upper bound of the quantity ordered in [start, end). */
	double getMaxTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart);
}
