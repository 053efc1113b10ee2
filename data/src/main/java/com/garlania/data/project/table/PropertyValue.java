/*
 * Immutable pair of a property name and its filter text, with getters built by Lombok.
 */
package com.garlania.data.project.table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Filter of a table: the property and the text its values are matched with.
 */
@Getter
@AllArgsConstructor
@ToString
public class PropertyValue {

	private final String property;
	private final String value;
}
