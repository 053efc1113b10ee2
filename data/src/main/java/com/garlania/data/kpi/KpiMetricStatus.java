/*
 * Outcome of a run configuration's KPI comparison, used for the configuration and for each metric.
 */
package com.garlania.data.kpi;

/**
 * Status of the KPI comparison of a run configuration and of its metrics.
 */
public enum KpiMetricStatus {
	SUCCESS,
	LOADING,
	NOT_COLLECTED,
	/** The compared value could not be converted into the metric's unit. */
	NO_CONVERSION,
	NO_RESULT_TO_COMPARE,
	SELECTED_RESULT_REMOVED
}
