/*
 * Derives a number-valued statistic from the collected facility CO2 emissions, returning that
 * single underlying value unchanged.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * CO2 emitted by running the facilities.
 */
public class FacilityCO2Template extends ATemplate {

	private static final String FACILITY_CO2_EMISSIONS = "i18n-StatisticsNames_FacilityCO2Emissions";

	public FacilityCO2Template() {
		// Its name is one of the inputs TotalCO2Template adds up.
		super("i18n-StatisticsNames_FacilityCO2", ValueType.Number, true, FACILITY_CO2_EMISSIONS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, FACILITY_CO2_EMISSIONS);
	}
}
