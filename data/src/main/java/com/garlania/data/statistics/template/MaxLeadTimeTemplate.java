/*
 * Derives the longest lead time up to a time step: the three-argument calculate() scans every
 * detailed sample of each lead-time item, while the map-only form returns the looked-up lead time.
 */
package com.garlania.data.statistics.template;

import java.util.List;
import java.util.Map;

import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.annotation.ValueType;

/**
 * Longest lead time of the orders delivered to customers up to the time.
 */
public class MaxLeadTimeTemplate extends ATemplate {

	private static final String LEAD_TIME = "i18n-StatisticsNames_LeadTime";

	public MaxLeadTimeTemplate() {
		super("i18n-StatisticsNames_Max_Lead_Time", ValueType.Time, false, LEAD_TIME);
	}

	@Override
	public Double calculate(Map<String, Double> values, Map<String, List<IStatisticValue>> items, int time) {
		double max = Double.NaN;
		for (IStatisticValue item : items.getOrDefault(LEAD_TIME, List.of())) {
			for (double[] sample : item.getDetailedValues()) {
				if (sample[0] <= time) {
					// Index 0 is compared against time and index 1 is the lead time; NaN stays the
					// result when no sample qualifies, e.g. (2,5), (4,9), (7,12) at time 5 give 9.
					max = Double.isNaN(max) ? sample[1] : Math.max(max, sample[1]);
				}
			}
		}
		return max;
	}

	/** Without single samples the summed lead time is the best estimate. */
	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, LEAD_TIME);
	}
}
