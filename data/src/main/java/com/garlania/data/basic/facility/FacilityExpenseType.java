/*
 * Lists the kinds of facility cost and CO2 emission. Each kind gets two flags when it is built:
 * whether its value is a rate per time unit and whether it is also a rate per product unit.
 * Callers classify a kind by these flags, by its name prefix or by checking it against a given
 * set.
 */
package com.garlania.data.basic.facility;

import java.util.Arrays;

/**
 * Kind of a facility expense (cost) or facility CO2 emission. Recurring kinds are rated per time
 * unit, carrying kinds also per product unit.
 */
public enum FacilityExpenseType {
	FACILITY_EXPENSE_INITIAL_COST(false, false),
	FACILITY_EXPENSE_CLOSURE_COST(false, false),
	FACILITY_EXPENSE_FACILITY_COST(true, false),
	FACILITY_EXPENSE_CARRYING_COST(true, true),
	FACILITY_EXPENSE_OTHER_COST(false, false),
	CO2_FROM_FACILITY_FROM_FACILITY_OPENING(false, false),
	CO2_FROM_FACILITY_FROM_FACILITY_CLOSURE(false, false),
	CO2_FROM_FACILITY_BY_FACILITY_SIZE(true, false),
	CO2_FROM_FACILITY_FROM_CARRYING(true, true),
	CO2_FROM_FACILITY_FROM_OTHER_CAUSE(false, false);

	private final boolean timeUnit;
	private final boolean productUnit;

	FacilityExpenseType(boolean timeUnit, boolean productUnit) {
		this.timeUnit = timeUnit;
		this.productUnit = productUnit;
	}

	/** The value is a rate per time unit. */
	public boolean isTimeUnit() {
		return timeUnit;
	}

	/** The value is a rate per product unit. */
	public boolean isProductUnit() {
		return productUnit;
	}

	/**
	 * Goes by the constant's name, so a CO2 kind must keep the CO2_ prefix; e.g.
	 * CO2_FROM_FACILITY_BY_FACILITY_SIZE gives true and FACILITY_EXPENSE_INITIAL_COST gives false.
	 */
	public boolean isCO2() {
		return name().startsWith("CO2_");
	}

	/**
	 * With no arguments the list is empty and the result is false.
	 */
	public boolean isOneOf(FacilityExpenseType... types) {
		return Arrays.asList(types).contains(this);
	}
}
