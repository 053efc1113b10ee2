/*
 * Immutable pair of a property name and its sort direction, with getters built by Lombok.
 */
package com.garlania.data.project.table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Sort of a table by one property.
 */
@Getter
@AllArgsConstructor
@ToString
public class PropertySortOrder {

	private final String property;
	private final SortOrder sortOrder;
}
