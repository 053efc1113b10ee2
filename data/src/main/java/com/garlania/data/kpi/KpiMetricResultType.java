/*
 * Tells whether a KPI result is a run's single value or the minimum, maximum or mean over several
 * runs.
 */
package com.garlania.data.kpi;

import java.util.List;

/**
 * Which value of a metric a KPI result holds: the single value of a run, or an aggregate over
 * the iterations or replications of a multi-run experiment.
 */
public enum KpiMetricResultType {
	SINGLE,
	MIN,
	MAX,
	MEAN;

	/** The result types that aggregate several runs, in display order. */
	public static List<KpiMetricResultType> aggregatedTypes() {
		// Excludes SINGLE; List.of gives an immutable list in this order.
		return List.of(MIN, MAX, MEAN);
	}
}
