/*
 * Declares a statistic whose value is computed: init() resolves its underlying statistics from all
 * known ones, and calculate() then receives their values keyed by name.
 */
package com.garlania.data.statistics.template;

import java.util.List;
import java.util.Map;

import com.garlania.data.statistics.IStatistics;

/**
 * A statistic computed from other statistics (its underlying statistics) instead of being
 * collected. Implementations are created through their public no-argument constructor.
 *
 * @param <T> type of the underlying values handed to {@link #calculate}
 * @param <R> type of the computed value
 */
public interface ITemplate<T, R> extends IStatistics {

	/** Resolves the underlying statistics among all known statistics. */
	void init(List<IStatistics> statistics);

	/** Computes the value from the values of the underlying statistics, keyed by their names. */
	R calculate(Map<String, T> values);

	@Override
	default boolean isBasedOn(IStatistics statistics) {
		// Compares names rather than object identity, so a different instance carrying the same
		// name also counts as an underlying statistic.
		return getUnderlyingStatistics().stream().anyMatch(s -> s.getName().equals(statistics.getName()));
	}
}
