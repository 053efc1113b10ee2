/*
 * Holder of requested filters and sorts. The no-argument constructor gives two empty mutable
 * lists, while the other constructor keeps the lists it is given.
 */
package com.garlania.data.project.table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters and sorts requested for a table. The default has neither.
 */
@Getter
@AllArgsConstructor
@ToString
public class Properties {

	private final List<PropertyValue> filters;
	private final List<PropertySortOrder> sorts;

	public Properties() {
		this(new ArrayList<>(), new ArrayList<>());
	}
}
