/*
 * Derives the average lead time up to a time step: the three-argument calculate() averages every
 * detailed sample stamped at or before time, and the map-only form returns the looked-up lead
 * time.
 */
package com.garlania.data.statistics.template;

import java.util.List;
import java.util.Map;

import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.annotation.ValueType;

/**
 * Mean lead time of the orders delivered to customers up to the time.
 */
public class MeanLeadTimeTemplate extends ATemplate {

	private static final String LEAD_TIME = "i18n-StatisticsNames_LeadTime";

	public MeanLeadTimeTemplate() {
		super("i18n-StatisticsNames_MeanLeadTime", ValueType.Time, false, LEAD_TIME);
	}

	@Override
	public Double calculate(Map<String, Double> values, Map<String, List<IStatisticValue>> items, int time) {
		double sum = 0;
		int count = 0;
		for (IStatisticValue item : items.getOrDefault(LEAD_TIME, List.of())) {
			for (double[] sample : item.getDetailedValues()) {
				if (sample[0] <= time) {
					sum += sample[1];
					count++;
				}
			}
		}
		// NaN rather than 0 when nothing qualifies; e.g. samples (1,4), (3,6), (8,10) at time 5
		// average to 5.
		return count == 0 ? Double.NaN : sum / count;
	}

	/** Without single samples the summed lead time is the best estimate. */
	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, LEAD_TIME);
	}
}
