/*
 * Derives a percent-typed statistic relating the time the gates were busy to the time they were
 * available, through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the available gate time the gates were busy.
 */
public class GatesUtilization extends ATemplate {

	private static final String GATES_BUSY_TIME = "i18n-StatisticsNames_GatesBusyTime";
	private static final String GATES_AVAILABLE_TIME = "i18n-StatisticsNames_GatesAvailableTime";

	public GatesUtilization() {
		super("i18n-StatisticsNames_GatesUtilization", ValueType.Percent, true, GATES_BUSY_TIME, GATES_AVAILABLE_TIME);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Busy time is the first argument; e.g. 30 busy of 40 available hours corresponds to 0.75.
		return ratio(value(values, GATES_BUSY_TIME), value(values, GATES_AVAILABLE_TIME));
	}
}
