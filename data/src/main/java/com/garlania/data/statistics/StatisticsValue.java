/*
 * Mutable series for one simple statistic and one combination of key values, holding one double
 * per time step. addValue adds into a step and grows the backing array when needed. Reads outside
 * the collected range return 0 rather than failing.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Values of a simply collected statistic: one summed value per time step.
 */
@Getter
public class StatisticsValue implements IStatisticValue {

	private final IStatistics statistics;
	private final String[] keyValues;
	private double[] values;

	public StatisticsValue(IStatistics statistics, String[] keyValues, double[] values) {
		this.statistics = statistics;
		this.keyValues = keyValues;
		// A null array becomes an empty series. A non-null array is used as given, so the caller's
		// array and this object share writes until addValue replaces it with a larger copy.
		this.values = values == null ? new double[0] : values;
	}

	public StatisticsValue(IStatistics statistics, String[] keyValues) {
		this(statistics, keyValues, new double[0]);
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public double getValue(int time) {
		// A negative step, or a step past the end, reads as 0, so a step never reached contributes
		// nothing.
		return time >= 0 && time < values.length ? values[time] : 0;
	}

	@Override
	public double[] getAllValues() {
		// The clone keeps callers from changing the series.
		return values.clone();
	}

	@Override
	public List<double[]> getDetailedValues() {
		List<double[]> result = new ArrayList<>(values.length);
		for (int time = 0; time < values.length; time++) {
			// Each sample is {time, value}, the same shape as a detailed sample, where index 0 is
			// the time.
			result.add(new double[]{time, values[time]});
		}
		return result;
	}

	/** Adds the value to the sum of the step, growing the series as needed. */
	@Override
	public void addValue(int time, double value) {
		if (time >= values.length) {
			// For example, with length 3, addValue(5, 2.0) copies the series to length 6, with
			// steps 3 to 5 at 0, and then adds 2.0 to step 5. A negative time throws
			// ArrayIndexOutOfBoundsException.
			values = Arrays.copyOf(values, time + 1);
		}
		values[time] += value;
	}
}
