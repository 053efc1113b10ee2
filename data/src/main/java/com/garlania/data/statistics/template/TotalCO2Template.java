/*
 * Derives total CO2 by adding five inputs: four are the names given by FacilityCO2Template,
 * CarryingCO2Template, InputProcessingCO2Template and OutputProcessingCO2Template, and the fifth
 * is the collected transportation emissions.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * All CO2 emissions: facilities, inventory, processing and transportation.
 */
public class TotalCO2Template extends ATemplate {

	private static final String FACILITY_CO2 = "i18n-StatisticsNames_FacilityCO2";
	private static final String CARRYING_CO2 = "i18n-StatisticsNames_CarryingCO2";
	private static final String INPUT_PROCESSING_CO2 = "i18n-StatisticsNames_InputProcessingCO2";
	private static final String OUTPUT_PROCESSING_CO2 = "i18n-StatisticsNames_OutputProcessingCO2";
	private static final String TRANSPORTATION_CO2_EMISSIONS = "i18n-StatisticsNames_TransportationCO2Emissions";

	public TotalCO2Template() {
		super("i18n-StatisticsNames_TotalCO2", ValueType.Number, true, FACILITY_CO2, CARRYING_CO2, INPUT_PROCESSING_CO2, OUTPUT_PROCESSING_CO2, TRANSPORTATION_CO2_EMISSIONS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Renaming one of those templates breaks its lookup here; e.g. 10, 2, 3, 4 and 5 add up to
		// 24.
		return value(values, FACILITY_CO2) + value(values, CARRYING_CO2) + value(values, INPUT_PROCESSING_CO2) + value(values, OUTPUT_PROCESSING_CO2) + value(values, TRANSPORTATION_CO2_EMISSIONS);
	}
}
