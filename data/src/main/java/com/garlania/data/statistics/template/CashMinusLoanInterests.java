/*
 * Derives a cash-typed statistic by subtracting both the loan and the total interest paid from
 * cash, combining the inputs of CashMinusLoan and CashMinusInterests in one formula.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Cash minus the outstanding loan and the interest paid so far.
 */
public class CashMinusLoanInterests extends ATemplate {

	private static final String CASH = "i18n-StatisticsNames_Cash";
	private static final String LOAN = "i18n-StatisticsNames_Loan";
	private static final String TOTAL_INTEREST_PAID = "i18n-StatisticsNames_Total_Interest_Paid";

	public CashMinusLoanInterests() {
		super("i18n-StatisticsNames_CashMinusLoanInterests", ValueType.Cash, false, CASH, LOAN, TOTAL_INTEREST_PAID);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. cash 1000, loan 300 and interest 50 give 650.
		return value(values, CASH) - value(values, LOAN) - value(values, TOTAL_INTEREST_PAID);
	}
}
