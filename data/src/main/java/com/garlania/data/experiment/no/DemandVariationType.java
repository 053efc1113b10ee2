/*
 * Stored by constant name in ANetworkOptimizationData, where EXACT is the default.
 */
package com.garlania.data.experiment.no;

/** How customer demand is varied when a network optimization is solved. */
public enum DemandVariationType {
	EXACT, DOWN_5PRCNT, UP_5PRCNT
}
