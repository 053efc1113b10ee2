/*
 * Derives a percent-typed statistic relating the loaded vehicle capacity to the total vehicle
 * capacity through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the shipped vehicle capacity that was loaded.
 */
public class TransportUtilizationTemplate extends ATemplate {

	private static final String VEHICLE_LOADED_CAPACITY = "i18n-StatisticsNames_VehicleLoadedCapacity";
	private static final String VEHICLE_CAPACITY = "i18n-StatisticsNames_VehicleCapacity";

	public TransportUtilizationTemplate() {
		super("i18n-StatisticsNames_TransportUtilization", ValueType.Percent, true, VEHICLE_LOADED_CAPACITY, VEHICLE_CAPACITY);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Loaded capacity is the first argument; e.g. 32 loaded of 40 shipped units corresponds to
		// 0.8.
		return ratio(value(values, VEHICLE_LOADED_CAPACITY), value(values, VEHICLE_CAPACITY));
	}
}
