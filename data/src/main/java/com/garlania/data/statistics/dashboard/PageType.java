/*
 * Enum of page kinds. DashboardPage stores the constant name, so saved pages hold these names.
 */
package com.garlania.data.statistics.dashboard;

/**
 * Kind of a dashboard page: user charts, or the results of an optimisation.
 */
public enum PageType {
	CHARTS,
	OPTIMIZATION_RESULT
}
