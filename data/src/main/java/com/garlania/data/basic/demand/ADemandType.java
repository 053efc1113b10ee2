/*
 * Static helpers that the demand types share to turn distributions and periods into dates and
 * totals. plusDays steps a date by fractional days, maxValue and expectedValue reduce a
 * distribution to a number (0 when absent), and occurrences counts periodic orders inside a
 * half-open window.
 */
package com.garlania.data.basic.demand;

import java.time.Duration;
import java.time.LocalDateTime;

import com.garlania.data.custom_type.IParameterizedType;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.distribution.TriangularDistributionValueGenerator;
import com.garlania.data.distribution.UniformDistributionValueGenerator;

/**
 * Base of the demand types (their {@link com.garlania.data.custom_type.Parameter} fields are
 * user-editable), with helpers they share.
 */
public abstract class ADemandType implements IDemandType, IParameterizedType {

	/** The time after from by the given number of days (whole seconds). */
	static LocalDateTime plusDays(LocalDateTime from, double days) {
		// Rounded to whole seconds, so 1.5 days becomes 129600 seconds; a negative day count moves
		// the date backward.
		return from.plus(Duration.ofSeconds(Math.round(days * 86400)));
	}

	/** The largest value of a bounded distribution, the expected value of an unbounded one. */
	static double maxValue(DistributionValueGenerator generator) {
		if (generator == null) {
			return 0;
		}
		if (generator instanceof UniformDistributionValueGenerator u) {
			return u.getMax();
		}
		if (generator instanceof TriangularDistributionValueGenerator t) {
			return t.getMax();
		}
		return generator.getExpectedValue();
	}

	static double expectedValue(DistributionValueGenerator generator) {
		return generator == null ? 0 : generator.getExpectedValue();
	}

	/**
	 * Number of times first + k * periodDays (k = 0, 1, ...) falls in [start, end); 0 without a
	 * positive period unless first itself falls in the window.
	 */
	static long occurrences(LocalDateTime first, double periodDays, LocalDateTime start, LocalDateTime end) {
		if (first == null || start == null || end == null || !first.isBefore(end)) {
			return 0;
		}
		if (periodDays <= 0) {
			return first.isBefore(start) ? 0 : 1;
		}
		double periodSeconds = periodDays * 86400;
		double toStart = Duration.between(first, start).getSeconds();
		double toEnd = Duration.between(first, end).getSeconds();
		// Example: with a period of 7 days, start 10 days after first and end 30 days after first,
		// firstK = ceil(10/7) = 2 and lastK = ceil(30/7) - 1 = 4. The orders on days 14, 21 and 28
		// count, giving 3.
		long firstK = toStart <= 0 ? 0 : (long) Math.ceil(toStart / periodSeconds);
		// Taking ceil and subtracting one leaves out an order that lands exactly on end. With end
		// 28 days after first and a 7-day period, lastK is 3 (day 21).
		long lastK = (long) Math.ceil(toEnd / periodSeconds) - 1;
		return Math.max(0, lastK - firstK + 1);
	}
}
