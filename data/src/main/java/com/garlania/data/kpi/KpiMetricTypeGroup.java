/*
 * Sorts metric types into the groups under which they are offered.
 */
package com.garlania.data.kpi;

/**
 * Group a metric type is offered in; options are ordered by the declaration order.
 */
public enum KpiMetricTypeGroup {
	ADDED,
	RECOMMENDED,
	OTHER
}
