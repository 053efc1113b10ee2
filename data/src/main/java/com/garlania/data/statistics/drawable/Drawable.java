/*
 * Chart line that computes each step on demand from its matched items through the container's
 * Calculator, with one path for templates and one for plain statistics. prepare caches plain and
 * accumulated values for steps 0 through the container's current time, and cleanUp drops them.
 * Reads use the cache unless they ask for NaN on missing data or fall outside the cached range.
 * The cache is never refreshed by itself, so after new data arrives, prepare must run again or
 * cleanUp must return reads to live computation.
 */
package com.garlania.data.statistics.drawable;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.statistics.Calculator;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.data.util.Pair;

import lombok.Getter;

/**
 * A chart line computed from the container items of a statistic (or of the statistics a template
 * is computed from) that share the line's key values.
 */
@Getter
public class Drawable implements IDrawable {

	private final IStatistics statistics;
	private final List<StatisticsKey> keys;
	private final List<String> keyValues;
	private final List<IStatisticValue> items;
	/**
	 * transient excludes the container from Java serialization.
	 */
	private final transient IContainer container;

	private double[] preparedValues;
	private double[] preparedAccumulativeValues;

	public Drawable(IStatistics statistics, List<StatisticsKey> keys, List<String> keyValues,
			List<IStatisticValue> items, IContainer container) {
		this.statistics = statistics;
		this.keys = keys;
		this.keyValues = keyValues;
		this.items = items;
		this.container = container;
	}

	@Override
	public String getStatisticsItemName() {
		return statistics.getName();
	}

	@Override
	public String getDescription() {
		// Without key values, the legend falls back to the statistic's text; key values "Berlin"
		// and "Milk" give "Berlin, Milk".
		return keyValues.isEmpty() ? statistics.getText() : String.join(", ", keyValues);
	}

	@Override
	public double getValue(int time) {
		return getValue(time, false);
	}

	@Override
	public double getValue(int time, boolean nanIfNoValues) {
		// The cache is bypassed when NaN is requested, because cached entries were computed with
		// missing data turned into 0 and cannot show it.
		if (preparedValues != null && time >= 0 && time < preparedValues.length && !nanIfNoValues) {
			return preparedValues[time];
		}
		return compute(time, false, nanIfNoValues);
	}

	@Override
	public double getAccumulativeValue(int time) {
		return getAccumulativeValue(time, false);
	}

	@Override
	public double getAccumulativeValue(int time, boolean nanIfNoValues) {
		if (preparedAccumulativeValues != null && time >= 0 && time < preparedAccumulativeValues.length && !nanIfNoValues) {
			return preparedAccumulativeValues[time];
		}
		return compute(time, true, nanIfNoValues);
	}

	@SuppressWarnings("rawtypes")
	private double compute(int time, boolean accumulative, boolean nanIfNoValues) {
		Calculator calculator = container.getCalculator();
		// A template is passed to the calculator together with this line's items.
		if (statistics instanceof ITemplate template) {
			// A template over no values yet (a mean or a ratio of nothing) gives 0, as a statistic does.
			double value = calculator.calculateTemplateValue(template, items, List.of(), List.of(), accumulative, time, nanIfNoValues);
			// For example, a mean over no items gives NaN (through ratio) and is shown as 0 unless
			// the caller asked for NaN.
			return Double.isNaN(value) && !nanIfNoValues ? 0 : value;
		}
		// A plain statistic produces no NaN of its own, so an empty item list is the sign of
		// missing data.
		if (nanIfNoValues && items.isEmpty()) {
			return Double.NaN;
		}
		return calculator.calculateStatisticsValue(statistics, items, List.of(), List.of(), accumulative, time);
	}

	@Override
	public List<Pair<Double, Double>> getAllAccumulativeValues(int maxTime) {
		List<Pair<Double, Double>> result = new ArrayList<>();
		// maxTime is inclusive: maxTime 3 gives 4 pairs, for steps 0 to 3.
		for (int t = 0; t <= maxTime; t++) {
			result.add(new Pair<>((double) t, getAccumulativeValue(t)));
		}
		return result;
	}

	@Override
	public List<Pair<Double, Double>> getDetailedValues(int maxTime) {
		List<Pair<Double, Double>> result = new ArrayList<>();
		// Only plain Detailed statistics have per-sample values. Samples of all items are joined
		// in item order, not sorted by time, and samples after maxTime are dropped.
		if (statistics.getCollectingType() == CollectingType.Detailed && !(statistics instanceof ITemplate)) {
			for (IStatisticValue item : items) {
				for (double[] sample : item.getDetailedValues()) {
					if (sample[0] <= maxTime) {
						result.add(new Pair<>(sample[0], sample[1]));
					}
				}
			}
			return result;
		}
		// A template has samples only where it has values to be computed from (no mean of no lead times).
		for (int t = 0; t <= maxTime; t++) {
			// Templates are computed live with NaN for missing data, and those steps are skipped.
			// Plain statistics are read through getValue, which may use the cache, so their zero
			// steps are kept.
			double value = statistics instanceof ITemplate ? compute(t, false, true) : getValue(t);
			if (!Double.isNaN(value)) {
				result.add(new Pair<>((double) t, value));
			}
		}
		return result;
	}

	@Override
	public void prepare() {
		int time = container.getTime();
		// The arrays cover steps 0 through time inclusive, so time 10 gives 11 entries, and each
		// step is computed twice (plain and accumulated).
		double[] values = new double[time + 1];
		double[] accumulated = new double[time + 1];
		for (int t = 0; t <= time; t++) {
			values[t] = compute(t, false, false);
			accumulated[t] = compute(t, true, false);
		}
		// The fields are assigned only after both arrays are complete, so an exception in compute
		// leaves the previous cache in place.
		preparedValues = values;
		preparedAccumulativeValues = accumulated;
	}

	@Override
	public void cleanUp() {
		preparedValues = null;
		preparedAccumulativeValues = null;
	}
}
