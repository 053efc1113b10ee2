/*
 * Describes one table column by its header and value shape. It defines no equals or hashCode, so
 * two properties with the same header are still different keys.
 */
package com.garlania.data.import_export.dom;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A column of a table: its header (the id) and the shape of its values. Properties are compared by
 * identity, so a table can key its column widths by property even when a header is renamed.
 */
@Getter
@Setter
@NoArgsConstructor
public class Property {

	/** Header text; records key their values by it. */
	private String id;
	private PropertyValueType valueType;

	public Property(String id, PropertyValueType valueType) {
		this.id = id;
		this.valueType = valueType;
	}

	@Override
	public String toString() {
		return id;
	}
}
