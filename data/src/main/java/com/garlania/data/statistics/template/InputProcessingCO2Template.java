/*
 * Derives a number-valued statistic from the collected inbound processing CO2 emissions, returning
 * that single underlying value unchanged.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * CO2 emitted by inbound processing.
 */
public class InputProcessingCO2Template extends ATemplate {

	private static final String INBOUND_PROCESSING_CO2_EMISSIONS = "i18n-StatisticsNames_InboundProcessingCO2Emissions";

	public InputProcessingCO2Template() {
		// This name, not the emissions key, is what TotalCO2Template adds up.
		super("i18n-StatisticsNames_InputProcessingCO2", ValueType.Number, true, INBOUND_PROCESSING_CO2_EMISSIONS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, INBOUND_PROCESSING_CO2_EMISSIONS);
	}
}
