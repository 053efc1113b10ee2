/*
 * The value of a KPI metric is either loaded, loading or not loaded.
 */
package com.garlania.data.kpi;

/**
 * Whether the value of a KPI metric has been computed.
 */
public enum KpiMetricLoadStatus {
	LOADED,
	LOADING,
	NOT_LOADED
}
