/*
 * The choice held by the useBigM field, whose default is INDICATOR.
 */
package com.garlania.data.experiment.no;

public enum ProblemDefinitionType {
	BIG_M, INDICATOR;
}
