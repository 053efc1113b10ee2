/*
 * Derives the peak of vehicles in use: the three-argument calculate() totals all in-use items at
 * every step from 0 to time and keeps the largest total.
 */
package com.garlania.data.statistics.template;

import java.util.List;
import java.util.Map;

import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.annotation.ValueType;

/**
 * Highest number of vehicles in use at the same time step, up to the time.
 */
public class MaxVehiclesUsageTemplate extends ATemplate {

	private static final String VEHICLES_IN_USE = "i18n-StatisticsNames_VehiclesInUse";

	public MaxVehiclesUsageTemplate() {
		super("i18n-StatisticsNames_MaxVehiclesUsage", ValueType.Number, false, VEHICLES_IN_USE);
	}

	@Override
	public Double calculate(Map<String, Double> values, Map<String, List<IStatisticValue>> items, int time) {
		List<IStatisticValue> inUse = items.getOrDefault(VEHICLES_IN_USE, List.of());
		double max = 0;
		for (int t = 0; t <= time; t++) {
			double atStep = 0;
			for (IStatisticValue item : inUse) {
				// Totals per step before taking the maximum, so peaks at different steps don't
				// add: steps (1,2) then (3,0) peak at 3, not 5; no items or a negative time give
				// 0.
				atStep += item.getValue(t);
			}
			max = Math.max(max, atStep);
		}
		return max;
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, VEHICLES_IN_USE);
	}
}
