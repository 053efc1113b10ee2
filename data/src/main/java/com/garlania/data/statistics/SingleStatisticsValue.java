/*
 * Holds at most one value for a statistic and key combination, and every step query returns it
 * regardless of time. The step-based defaults are overridden so the single value is never summed
 * over steps.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Value of a statistic collected once per run (for example an optimisation total).
 */
@Getter
public class SingleStatisticsValue implements IStatisticValue {

	private final IStatistics statistics;
	private final String[] keyValues;
	private Double value;

	public SingleStatisticsValue(IStatistics statistics, String[] keyValues, Double value) {
		this.statistics = statistics;
		this.keyValues = keyValues;
		this.value = value;
	}

	@Override
	public int size() {
		return value == null ? 0 : 1;
	}

	/** The single value, whatever the step. */
	@Override
	public double getValue(int time) {
		// A missing value reads as 0.
		return value == null ? 0 : value;
	}

	@Override
	public double getAccumulativeValue(int time) {
		return getValue(time);
	}

	@Override
	public double getLastValue() {
		return getValue(0);
	}

	@Override
	public double[] getAllValues() {
		return value == null ? new double[0] : new double[]{value};
	}

	@Override
	public List<double[]> getDetailedValues() {
		List<double[]> result = new ArrayList<>();
		if (value != null) {
			// The value is reported as one sample at time 0.
			result.add(new double[]{0, value});
		}
		return result;
	}

	/** A single value is replaced, not summed. */
	@Override
	public void addValue(int time, double value) {
		// addValue(5, 3) followed by addValue(7, 4) leaves 4; the time is ignored.
		this.value = value;
	}
}
