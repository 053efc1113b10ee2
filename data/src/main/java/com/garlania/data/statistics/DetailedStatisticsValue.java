package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Values of a statistic collected in detail: every sample of every time step is kept (for example
 * each order's lead time). The value of a step is the mean of all samples recorded up to it.
 */
@Getter
public class DetailedStatisticsValue implements IStatisticValue {

	private final IStatistics statistics;
	private final String[] keyValues;
	private final List<double[]> detailedValues;

	public DetailedStatisticsValue(IStatistics statistics, String[] keyValues, List<double[]> detailedValues) {
		this.statistics = statistics;
		this.keyValues = keyValues;
		// Rows read back from the database were padded with NaN to equal length; the padding is dropped.
		this.detailedValues = new ArrayList<>();
		if (detailedValues != null) {
			detailedValues.forEach(row -> this.detailedValues.add(Arrays.stream(row).filter(v -> !Double.isNaN(v)).toArray()));
		}
	}

	@Override
	public int size() {
		return detailedValues.size();
	}

	/** Mean of the samples recorded up to and including the step, NaN without samples. */
	@Override
	public double getValue(int time) {
		double sum = 0;
		int count = 0;
		for (int t = 0; t <= time && t < detailedValues.size(); t++) {
			for (double sample : detailedValues.get(t)) {
				sum += sample;
				count++;
			}
		}
		return count == 0 ? Double.NaN : sum / count;
	}

	/** Samples are not summed over time; the accumulated value is the running mean. */
	@Override
	public double getAccumulativeValue(int time) {
		return getValue(time);
	}

	@Override
	public double[] getAllValues() {
		return detailedValues.stream().flatMapToDouble(java.util.Arrays::stream).toArray();
	}

	/** Appends a sample to the step. */
	@Override
	public void addValue(int time, double value) {
		while (detailedValues.size() <= time) {
			detailedValues.add(new double[0]);
		}
		double[] samples = detailedValues.get(time);
		double[] extended = java.util.Arrays.copyOf(samples, samples.length + 1);
		extended[samples.length] = value;
		detailedValues.set(time, extended);
	}
}
