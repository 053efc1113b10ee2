/*
 * Derives a cash-typed statistic as the cash balance minus the loan, reading both from the values
 * map by name.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Cash minus the outstanding loan.
 */
public class CashMinusLoan extends ATemplate {

	private static final String CASH = "i18n-StatisticsNames_Cash";
	private static final String LOAN = "i18n-StatisticsNames_Loan";

	public CashMinusLoan() {
		super("i18n-StatisticsNames_CashMinusLoan", ValueType.Cash, false, CASH, LOAN);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. cash 500 with a loan of 800 gives -300; negative results are kept.
		return value(values, CASH) - value(values, LOAN);
	}
}
