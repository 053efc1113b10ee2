/*
 * Derives a percent-typed statistic relating production busy time to production available time
 * through ratio(), as GatesUtilization does for gates.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the available production time the production lines were busy.
 */
public class ProductionUtilizationTemplate extends ATemplate {

	private static final String PRODUCTION_BUSY_TIME = "i18n-StatisticsNames_ProductionBusyTime";
	private static final String PRODUCTION_AVAILABLE_TIME = "i18n-StatisticsNames_ProductionAvailableTime";

	public ProductionUtilizationTemplate() {
		super("i18n-StatisticsNames_ProductionUtilization", ValueType.Percent, true, PRODUCTION_BUSY_TIME, PRODUCTION_AVAILABLE_TIME);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Busy time is the first argument; e.g. 18 busy of 24 available hours corresponds to 0.75.
		return ratio(value(values, PRODUCTION_BUSY_TIME), value(values, PRODUCTION_AVAILABLE_TIME));
	}
}
