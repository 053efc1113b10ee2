/*
 * The display kinds of a dashboard chart.
 */
package com.garlania.data.statistics;

/**
 * Kind of a dashboard chart.
 */
public enum ChartType {
	LINE,
	BARCHART,
	BMWLineChart,
	HISTORGAM_CHART,
	TABLE,
	CUSTOM_TABLE;

	/**
	 * Compares by reference and returns false when no types are given.
	 */
	public boolean isOneOf(ChartType... types) {
		for (ChartType type : types) {
			if (this == type) {
				return true;
			}
		}
		return false;
	}
}
