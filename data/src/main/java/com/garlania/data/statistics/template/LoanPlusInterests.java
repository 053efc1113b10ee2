/*
 * Derives a cash-typed statistic adding the total interest paid to the loan, both looked up by
 * statistic name.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Outstanding loan plus the interest paid so far.
 */
public class LoanPlusInterests extends ATemplate {

	private static final String LOAN = "i18n-StatisticsNames_Loan";
	private static final String TOTAL_INTEREST_PAID = "i18n-StatisticsNames_Total_Interest_Paid";

	public LoanPlusInterests() {
		super("i18n-StatisticsNames_LoanPlusInterests", ValueType.Cash, false, LOAN, TOTAL_INTEREST_PAID);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. a loan of 800 with 60 interest paid gives 860.
		return value(values, LOAN) + value(values, TOTAL_INTEREST_PAID);
	}
}
