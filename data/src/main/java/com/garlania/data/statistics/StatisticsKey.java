package com.garlania.data.statistics;

/**
 * A dimension a statistic value is keyed by: one of the built-in {@link StatisticsKeys} or a
 * {@link CustomStatisticsKey}.
 */
public interface StatisticsKey {

	String getName();

	/** Message key used to show the key to the user. */
	String getI18nName();
}
