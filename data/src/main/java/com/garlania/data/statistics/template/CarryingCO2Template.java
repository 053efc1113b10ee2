/*
 * Derives a number-valued statistic from the collected carrying CO2 emissions by passing that
 * single underlying value through unchanged.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * CO2 emitted by keeping inventory.
 */
public class CarryingCO2Template extends ATemplate {

	private static final String CARRYING_CO2_EMISSIONS = "i18n-StatisticsNames_CarryingCO2Emissions";

	public CarryingCO2Template() {
		// Its name is one of the inputs TotalCO2Template adds up.
		super("i18n-StatisticsNames_CarryingCO2", ValueType.Number, true, CARRYING_CO2_EMISSIONS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, CARRYING_CO2_EMISSIONS);
	}
}
