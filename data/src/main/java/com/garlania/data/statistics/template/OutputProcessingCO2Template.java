/*
 * Derives a number-valued statistic from the collected outbound processing CO2 emissions,
 * returning that single underlying value unchanged.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * CO2 emitted by outbound processing.
 */
public class OutputProcessingCO2Template extends ATemplate {

	private static final String OUTBOUND_PROCESSING_CO2_EMISSIONS = "i18n-StatisticsNames_OutboundProcessingCO2Emissions";

	public OutputProcessingCO2Template() {
		// This name, not the emissions key, is what TotalCO2Template adds up.
		super("i18n-StatisticsNames_OutputProcessingCO2", ValueType.Number, true, OUTBOUND_PROCESSING_CO2_EMISSIONS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, OUTBOUND_PROCESSING_CO2_EMISSIONS);
	}
}
