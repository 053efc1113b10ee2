package com.garlania.data.kpi;

/**
 * Where a KPI metric is shown.
 */
public enum KpiMetricDestinationType {
	/** The KPI panel of the run configuration's dashboard. */
	DASHBOARD,
	/** The list of result options (iterations) of a run. */
	RESULT_OPTIONS,
	/** The comparison table of result options. */
	RESULT_OPTIONS_COMPARISON,
	/** Picked by the user for a single result only. */
	SELECTION
}
