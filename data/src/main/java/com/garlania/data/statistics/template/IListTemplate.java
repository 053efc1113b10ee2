/*
 * Declares a statistic made of an ordered list of other statistics, resolved by init() from all
 * known statistics and read back through getList().
 */
package com.garlania.data.statistics.template;

import java.util.List;

import com.garlania.data.statistics.IStatistics;

/**
 * A statistic that groups a list of other statistics, shown one line each (for example a profit
 * and loss statement). Implementations are created through their public no-argument constructor.
 *
 * @param <T> type of the listed statistics
 * @param <R> type of the values shown
 */
public interface IListTemplate<T extends IStatistics, R> extends IStatistics {

	/** Resolves the listed statistics among all known statistics. */
	void init(List<IStatistics> statistics);

	/** The listed statistics, in display order. */
	List<IStatistics> getList();

	@Override
	default boolean isBasedOn(IStatistics statistics) {
		// Matches by name against getList(), so only entries that init() actually resolved count
		// as a basis.
		return getList().stream().anyMatch(s -> s.getName().equals(statistics.getName()));
	}
}
