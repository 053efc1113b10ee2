/*
 * Declares what a run needs from its statistics settings: lookup by name, which statistics are
 * collected and with which detail keys, and the four units that getUnit chooses from by value
 * type.
 */
package com.garlania.data.statistics;

import java.util.List;

import com.garlania.data.basic.units.MeasurementUnit;

/**
 * Statistics settings of a run configuration: which statistics are collected and the units
 * the values are expressed in.
 */
public interface ISettings {

	/**
	 * The statistic configured under the name, or null when there is none.
	 */
	IStatistics getStatistic(String name);

	MeasurementUnit getProductUnit();

	MeasurementUnit getDistanceUnit();

	MeasurementUnit getTimeUnit();

	MeasurementUnit getFinancesUnit();

	/** The unit the values of the statistic are expressed in, or null. */
	MeasurementUnit getUnit(IStatistics statistics);

	/** Name of the unit of the statistic, empty without unit. */
	String getUnitName(IStatistics statistics);

	/** The statistics switched on, in configuration order. */
	List<IStatistics> getAllCollectingStatistics();

	/** Whether the statistic is collected, or for a template whether all it is computed from is. */
	boolean isDirectCollectable(IStatistics statistics);

	/** The detail keys the statistic is collected with. */
	List<StatisticsKey> getCollectingDetails(IStatistics statistics);
}
