/*
 * Contract for one chart line. It covers what the line is (statistic, keys, key values, legend
 * text), reads of one step with or without NaN for missing data, whole-series reads up to an
 * inclusive maxTime, and a prepare and cleanUp pair that caches values for repeated reads. In
 * Drawable, reads that ask for NaN always compute live, and prepare covers only the steps up to
 * the container's time at the moment it is called.
 */
package com.garlania.data.statistics.drawable;

import java.util.List;

import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.util.Pair;

/**
 * One line (series) of a chart: a statistic restricted to one combination of detail key values.
 */
public interface IDrawable {

	IStatistics getStatistics();

	/** The detail keys the line is split by. */
	List<StatisticsKey> getKeys();

	/** The values of {@link #getKeys()} this line stands for, in the same order. */
	List<String> getKeyValues();

	/** Message key of the statistic shown by the line. */
	String getStatisticsItemName();

	/** Legend text: the statistic and the key values. */
	String getDescription();

	/** The value at the time step. */
	double getValue(int time);

	/**
	 * @param nanIfNoValues give NaN when no value was collected for the line
	 */
	double getValue(int time, boolean nanIfNoValues);

	/** The value accumulated up to the time step. */
	double getAccumulativeValue(int time);

	/**
	 * @param nanIfNoValues give NaN when no value was collected for the line
	 */
	double getAccumulativeValue(int time, boolean nanIfNoValues);

	/** (time, accumulated value) for every step up to maxTime. */
	List<Pair<Double, Double>> getAllAccumulativeValues(int maxTime);

	/** (time, value) for every collected sample up to maxTime. */
	List<Pair<Double, Double>> getDetailedValues(int maxTime);

	/** Computes and keeps the values of all steps, for repeated reads. */
	void prepare();

	/** Drops the values kept by {@link #prepare()}. */
	void cleanUp();
}
