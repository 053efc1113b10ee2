/*
 * Derives a money-typed statistic as revenue minus total costs, both read from the values map by
 * their statistic names.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Earnings before interest, taxes, depreciation and amortisation: revenue minus total costs.
 */
public class EbitdaTemplate extends ATemplate {

	private static final String REVENUE = "i18n-StatisticsNames_Revenue";
	private static final String TOTAL_COSTS = "i18n-StatisticsNames_TotalCosts";

	public EbitdaTemplate() {
		super("i18n-StatisticsNames_EBITDA", ValueType.Money, true, REVENUE, TOTAL_COSTS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. revenue 8000 and costs 6500 give 1500; a loss stays negative.
		return value(values, REVENUE) - value(values, TOTAL_COSTS);
	}
}
