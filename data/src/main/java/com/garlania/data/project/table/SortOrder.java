/*
 * Enum of the two sort directions, ascending and descending.
 */
package com.garlania.data.project.table;

/**
 * Direction of a sort.
 */
public enum SortOrder {
	ASC,
	DESC
}
