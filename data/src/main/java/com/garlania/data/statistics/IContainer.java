/*
 * Declares the result store of one run: its settings, a time counter that timeStep advances, the
 * statistic values looked up by statistic and key values, and the custom tables. Values are
 * recorded with addValue under the statistic's collecting keys, which end with the container's
 * added keys. Key value arrays must therefore follow the getCollectingKeys order.
 */
package com.garlania.data.statistics;

import java.util.List;

/**
 * Holds the results of one run: the statistic values (kept in memory, stored through JDBC), the
 * custom tables and the simulated time.
 */
public interface IContainer {

	Long getId();

	Settings getSettings();

	void setSettings(Settings settings);

	/** The last time step (day) holding values. */
	int getTime();

	void setTime(int time);

	/** Same as {@link #getTime()}. */
	int time();

	/** Advances the time by one step. */
	void timeStep();

	/** Fraction of the first step that lies before the start of the run. */
	double getTimeShift();

	/**
	 * Every value series of every statistic; setItems replaces the whole list.
	 */
	List<IStatisticValue> getItems();

	void setItems(List<IStatisticValue> items);

	/** The values of one statistic. */
	List<IStatisticValue> getItems(IStatistics statistics);

	/** The values of a statistic for the given key values, or null. */
	IStatisticValue getItem(IStatistics statistics, String... keyValues);

	/** Records a value of a statistic at the given time for the given key values. */
	void addValue(IStatistics statistics, double time, double value, String... keyValues);

	/** Keys added by the container to every statistic (for example the replication). */
	List<StatisticsKey> getAddKeys();

	/** The keys the values of a statistic carry: its own keys, then the added keys. */
	List<StatisticsKey> getCollectingKeys(IStatistics statistics);

	List<CustomTableData> getCustomTableData();

	/** The custom tables with the given name. */
	List<CustomTableData> getCustomTableData(String name);

	void addCustomTable(CustomTableData table);

	Calculator getCalculator();
}
