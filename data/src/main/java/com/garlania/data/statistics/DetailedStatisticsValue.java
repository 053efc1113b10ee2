/*
 * Keeps every recorded sample of one statistic and key combination as a [time, value] pair and
 * answers step queries by averaging. addValue appends, size derives from the last sample's time,
 * and getValue and getAccumulativeValue both scan all samples to compute the running mean.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Values of a statistic collected in detail: every sample is kept as a [time, value] pair, in the
 * order recorded (for example each order's lead time). The value of a step is the mean of all
 * samples recorded up to it.
 */
@Getter
public class DetailedStatisticsValue implements IStatisticValue {

	private final IStatistics statistics;
	private final String[] keyValues;
	private final List<double[]> detailedValues;

	public DetailedStatisticsValue(IStatistics statistics, String[] keyValues, List<double[]> detailedValues) {
		this.statistics = statistics;
		this.keyValues = keyValues;
		this.detailedValues = detailedValues == null ? new ArrayList<>() : new ArrayList<>(detailedValues);
	}

	/** One more than the time of the last sample. */
	@Override
	public int size() {
		// Relies on samples being recorded in time order: with samples at times 0, 2 and 5, size
		// is 6.
		return detailedValues.isEmpty() ? 0 : (int) detailedValues.get(detailedValues.size() - 1)[0] + 1;
	}

	/** Mean of the samples recorded up to and including the step, NaN without samples. */
	@Override
	public double getValue(int time) {
		double sum = 0;
		int count = 0;
		for (double[] sample : detailedValues) {
			// Example: with samples (1, 4), (3, 6) and (7, 20), getValue(3) averages 4 and 6 to 5,
			// and getValue(0) gives NaN.
			if (sample[0] <= time) {
				sum += sample[1];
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
		return detailedValues.stream().mapToDouble(sample -> sample[1]).toArray();
	}

	/** Appends a sample at the step. */
	@Override
	public void addValue(int time, double value) {
		detailedValues.add(new double[]{time, value});
	}
}
