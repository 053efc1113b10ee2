/*
 * Turns the raw per-key values held in a container into plain numbers for statistics and
 * templates. Items are first narrowed by filter, which uses the container's collecting keys to
 * find each filter key's position in an item's key values. calculateStatisticsValue sums the
 * matching items at one time step. calculateTemplateValue resolves each underlying statistic of a
 * template (recursing into nested templates), then passes the resulting values by name to the
 * template's own calculation.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.garlania.data.statistics.template.ATemplate;
import com.garlania.data.statistics.template.ITemplate;

/**
 * Computes statistic and template values from the values of a container.
 */
public class Calculator {

	/**
	 * Supplies the items for getItem and the collecting keys that filter uses to locate key
	 * positions.
	 */
	private final IContainer container;

	public Calculator(IContainer container) {
		this.container = container;
	}

	/** The first value of the statistic (for single statistics the only one), or null. */
	public IStatisticValue getItem(IStatistics statistics) {
		// An empty list gives null, so callers must handle a missing statistic.
		List<IStatisticValue> items = container.getItems(statistics);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * Sums the values of the statistic over the items that match the key filter. Each filter key
	 * is paired with the key value at the same position; an empty key list matches every item.
	 *
	 * @param accumulative sum up to the time instead of taking the value at the time; applies
	 *                     only to accumulative statistics
	 */
	public double calculateStatisticsValue(IStatistics statistics, List<IStatisticValue> items, List<String> keyValues,
			List<StatisticsKey> keys, boolean accumulative, int time) {
		double sum = 0;
		for (IStatisticValue item : filter(statistics, items, keyValues, keys)) {
			// The accumulative value is used only when both the caller asks for it and the
			// statistic supports it. Otherwise the value at the time step is used.
			double value = accumulative && statistics.isAccumulative()
					? item.getAccumulativeValue(time)
					: item.getValue(time);
			// NaN values are skipped instead of poisoning the sum. Values 2, NaN and 3 give 5, and
			// no matching items give 0.
			if (!Double.isNaN(value)) {
				sum += value;
			}
		}
		return sum;
	}

	/**
	 * Computes the template from the filtered items of its underlying statistics (templates among
	 * them are computed first).
	 *
	 * @param nanIfNoItems give NaN when no item of any underlying statistic matches
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public double calculateTemplateValue(ITemplate template, List<IStatisticValue> items, List<String> keyValues,
			List<StatisticsKey> keys, boolean accumulative, int time, boolean nanIfNoItems) {
		if (template == null) {
			return Double.NaN;
		}
		Map<String, List<IStatisticValue>> itemsByStatistics = new HashMap<>();
		Map<String, Double> values = new HashMap<>();
		// An integral template is fed sums of every step up to the time, not values at the time.
		boolean integral = template instanceof ATemplate aTemplate && aTemplate.isIntegral();
		boolean found = false;
		for (IStatistics underlying : (List<IStatistics>) template.getUnderlyingStatistics()) {
			double value;
			if (underlying instanceof ITemplate inner) {
				// Nested templates are always computed with nanIfNoItems false. They count as
				// found only when they produce a non-NaN value.
				value = calculateTemplateValue(inner, items, keyValues, keys, accumulative, time, false);
				found |= !Double.isNaN(value);
			} else {
				List<IStatisticValue> matching = filter(underlying, items, keyValues, keys);
				found |= !matching.isEmpty();
				// The matching items are kept by statistic name because ATemplate.calculate
				// receives them alongside the values.
				itemsByStatistics.put(underlying.getName(), matching);
				value = integral
						? sumUpTo(matching, time)
						: calculateStatisticsValue(underlying, matching, List.of(), List.of(), accumulative, time);
			}
			values.put(underlying.getName(), value);
		}
		// Returns NaN only if neither a plain underlying statistic nor a nested template produced
		// anything.
		if (nanIfNoItems && !found) {
			return Double.NaN;
		}
		Object result = template instanceof ATemplate aTemplate
				? aTemplate.calculate(values, itemsByStatistics, time)
				: template.calculate(values);
		// A result that is not a Number, including null, becomes NaN.
		return result instanceof Number number ? number.doubleValue() : Double.NaN;
	}

	private static double sumUpTo(List<IStatisticValue> items, int time) {
		double sum = 0;
		for (IStatisticValue item : items) {
			// Sums steps 0 through time inclusive, stopping at each item's size. With time 2, an
			// item of size 5 contributes steps 0–2, and one of size 1 contributes only step 0.
			for (int t = 0; t <= time && t < item.size(); t++) {
				sum += item.getValue(t);
			}
		}
		return sum;
	}

	private List<IStatisticValue> filter(IStatistics statistics, List<IStatisticValue> items, List<String> keyValues,
			List<StatisticsKey> keys) {
		List<IStatisticValue> result = new ArrayList<>();
		List<StatisticsKey> collectingKeys = container.getCollectingKeys(statistics);
		for (IStatisticValue item : items) {
			// Items of other statistics are dropped, so one mixed item list can be filtered once
			// per statistic.
			if (!Objects.equals(item.getStatistics(), statistics)) {
				continue;
			}
			boolean matches = true;
			// Filter keys and their values are paired by position. Only as many pairs as the
			// shorter list are checked, and checking stops at the first mismatch.
			for (int i = 0; i < keys.size() && i < keyValues.size() && matches; i++) {
				int index = collectingKeys.indexOf(keys.get(i));
				// A key the statistic doesn't collect, or one past the end of the item's key
				// values, doesn't exclude the item. With collecting keys [SITE, PRODUCT], a
				// PRODUCT filter of "A" compares key value index 1 with "A".
				matches = index < 0 || index >= item.getKeyValues().length
						|| Objects.equals(item.getKeyValues()[index], keyValues.get(i));
			}
			if (matches) {
				result.add(item);
			}
		}
		return result;
	}
}
