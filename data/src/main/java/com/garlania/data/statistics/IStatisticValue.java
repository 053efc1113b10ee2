/*
 * Declares one series of a statistic's values, indexed by step, with default accumulation and
 * last-value helpers built only on size and getValue.
 */
package com.garlania.data.statistics;

import java.util.List;

/**
 * The collected values of one statistic for one combination of key values. Values are indexed
 * by time step (day). Stored through JDBC in {@code st_values}, never as an entity.
 */
public interface IStatisticValue {

	IStatistics getStatistics();

	/** One value per collecting key of the statistic, in the same order. */
	String[] getKeyValues();

	/** Number of time steps holding a value. */
	int size();

	/** The value recorded at the given step, 0 when nothing was recorded then. */
	double getValue(int time);

	/** The sum of the values recorded up to and including the given step. */
	default double getAccumulativeValue(int time) {
		double sum = 0;
		// The loop also stops at size, so steps past the end add nothing: values 2, 3 and 5 give
		// 10 for step 2 and for step 9.
		for (int t = 0; t <= time && t < size(); t++) {
			sum += getValue(t);
		}
		return sum;
	}

	/** The value of the last recorded step, 0 when there is none. */
	default double getLastValue() {
		// Without steps size is 0, and size - 1 would be -1.
		return size() == 0 ? 0 : getValue(size() - 1);
	}

	/** Every recorded value (for detailed values every single sample), in time order. */
	double[] getAllValues();

	/** Every sample as a [time, value] pair, in time order; for non-detailed values one per step. */
	List<double[]> getDetailedValues();

	/** Records a value at the given step. */
	void addValue(int time, double value);
}
