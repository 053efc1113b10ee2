/*
 * Derives a percent-typed share of the fleet by passing vehicles in use and vehicles available to
 * ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the fleet vehicles in use.
 */
public class VehiclesUsageTemplate extends ATemplate {

	private static final String VEHICLES_IN_USE = "i18n-StatisticsNames_VehiclesInUse";
	private static final String VEHICLES_AVAILABLE = "i18n-StatisticsNames_VehiclesAvailable";

	public VehiclesUsageTemplate() {
		super("i18n-StatisticsNames_VehiclesUsage", ValueType.Percent, false, VEHICLES_IN_USE, VEHICLES_AVAILABLE);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. 6 in use of 8 available corresponds to 0.75.
		return ratio(value(values, VEHICLES_IN_USE), value(values, VEHICLES_AVAILABLE));
	}
}
