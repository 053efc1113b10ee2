/*
 * Yields evenly spaced numbers, min plus index times step, capped at max.
 */
package com.garlania.data.experiment.variation.variator;

import com.garlania.data.experiment.variation.AbstractVariator;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Numbers from {@link #getMin()} to {@link #getMax()} in steps of {@link #getStep()}. */
@Getter
@Setter
@Entity
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class NumberRangeVariator extends AbstractVariator {

	private double min;

	private double max;

	private double step = 1;

	@Override
	public int size() {
		return rangeSize(min, max, step);
	}

	@Override
	public Double getValue(int index) {
		// The cap trims floating error: index 3 of 0 to 0.3 by 0.1 gives 0.3, not
		// 0.30000000000000004. When max is below min, it makes the single value max.
		return Math.min(min + index * step, max);
	}

	/** Number of values from min to max by step; a zero step or max below min gives one value. */
	static int rangeSize(double min, double max, double step) {
		if (Math.abs(step) < 1E-10 || max < min) {
			return 1;
		}
		// The tolerance keeps floating error from dropping the last value: 0 to 0.3 by 0.1 gives
		// floor(2.9999999999999996 + 1E-9) + 1 = 4 values.
		return (int) Math.floor((max - min) / step + 1E-9) + 1;
	}
}
