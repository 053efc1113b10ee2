/*
 * Stored by name in searchType, which defaults to FIND_N_BEST.
 */
package com.garlania.data.experiment.no;

public enum SearchType {
	FIND_N_BEST, SOLUTION_POOL;
}
