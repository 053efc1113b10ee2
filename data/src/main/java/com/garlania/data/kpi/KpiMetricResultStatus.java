/*
 * Four statuses, one of which a reported KPI result carries.
 */
package com.garlania.data.kpi;

/**
 * Status of one KPI result as reported to clients.
 */
public enum KpiMetricResultStatus {
	LOADING,
	NOT_COLLECTED,
	NO_CONVERSION,
	SUCCESS
}
