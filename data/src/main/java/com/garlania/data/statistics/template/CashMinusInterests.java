/*
 * Derives a cash-typed statistic by subtracting the total interest paid from the cash balance,
 * both looked up by their statistic names.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Cash minus the interest paid so far.
 */
public class CashMinusInterests extends ATemplate {

	private static final String CASH = "i18n-StatisticsNames_Cash";
	private static final String TOTAL_INTEREST_PAID = "i18n-StatisticsNames_Total_Interest_Paid";

	public CashMinusInterests() {
		super("i18n-StatisticsNames_CashMinusInterests", ValueType.Cash, false, CASH, TOTAL_INTEREST_PAID);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. cash 1200 and interest paid 200 give 1000.
		return value(values, CASH) - value(values, TOTAL_INTEREST_PAID);
	}
}
