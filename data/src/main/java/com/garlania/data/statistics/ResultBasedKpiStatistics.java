/*
 * Ties a KPI statistic to one column of a named custom table, whose rows hold its values instead
 * of collected samples.
 */
package com.garlania.data.statistics;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.kpi.KpiMetricType;

import lombok.Getter;

/**
 * A KPI statistic whose values are read from one column of a result table (for example the
 * objective members by iteration).
 */
@Getter
public class ResultBasedKpiStatistics extends KpiStatistics {

	/** Name of the custom table holding the values. */
	private final String tableName;
	/** Index of the value column in that table. */
	private final int columnIndex;

	/**
	 * Note the order: the table name comes before the experiment type, and the column index comes
	 * last.
	 */
	public ResultBasedKpiStatistics(String name, String tableName, ExperimentType type, KpiMetricType metricType,
			int columnIndex) {
		super(name, type, metricType);
		this.tableName = tableName;
		this.columnIndex = columnIndex;
	}
}
