// Stand-in for the outside simulation engine: units of model time.
package com.anylogic.engine;

/**
 * Units a duration can be given in; each knows its length in milliseconds.
 */
public enum TimeUnits {
	MILLISECOND(1L),
	SECOND(1_000L),
	MINUTE(60_000L),
	HOUR(3_600_000L),
	DAY(86_400_000L),
	/**
	 * This stub has no MONTH or YEAR units, which AnyLogic's TimeUnits also has.
	 */
	WEEK(604_800_000L);

	private final long millis;

	TimeUnits(long millis) {
		this.millis = millis;
	}

	public long millis() {
		return millis;
	}

	/**
	 * Converts an amount of this unit into the given unit, e.g. HOUR.convertTo(36, DAY) is 1.5.
	 */
	public double convertTo(double amount, TimeUnits target) {
		return amount * millis / target.millis;
	}
}
