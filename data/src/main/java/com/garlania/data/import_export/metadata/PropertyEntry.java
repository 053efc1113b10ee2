/*
 * Keeps an imported value that is written later through its column's setter, and renders it as
 * text for messages with the format FieldEntry uses.
 */
package com.garlania.data.import_export.metadata;

import com.garlania.data.import_export.dom.IValue;

import lombok.Getter;

/**
 * An imported value that could not be set yet, to be set through the column's setter once the
 * objects it refers to exist.
 */
@Getter
public class PropertyEntry {

	private final Object object;
	private final ImportExportPropertyMetadata<Object> property;
	private final IValue value;

	@SuppressWarnings("unchecked")
	public PropertyEntry(Object object, ImportExportPropertyMetadata<?> property, IValue value) {
		this.object = object;
		// The column is widened to Object rows so its setter can take the object stored here
		// without further casts.
		this.property = (ImportExportPropertyMetadata<Object>) property;
		this.value = value;
	}

	/**
	 * @return e.g. "StatisticsConfiguration '...'.details = PRODUCT (row 3, column 2)"
	 */
	public String toDisplayString() {
		// Falls back to the header for columns not bound to a property, such as owner reference
		// columns.
		String member = property.getPropertyName() != null ? property.getPropertyName() : property.getColumnName();
		return FieldEntry.describe(object, member, value);
	}
}
