/*
 * Common view of a record property's value, however many cells it spans. Readers and writers use
 * it to measure, test and read a value whatever its shape.
 */
package com.garlania.data.import_export.dom;

/**
 * A value of one record property: one cell, several cells or a custom type.
 */
public interface IValue {

	/**
	 * Tells which shape the value has, so callers can cast to the matching implementation.
	 */
	PropertyValueType getValueType();

	/**
	 * @return the object of the first cell, or null when there is none
	 */
	<T> T getSingleObjectValue();

	/**
	 * @return the number of cells the value occupies (at least 1)
	 */
	int getActualColumnsSize();

	/**
	 * @return true when no cell holds a non-blank object
	 */
	boolean isEmpty();

	/**
	 * @return the class of the domain object the value stands for, or null when unknown
	 */
	Class<?> getObjectType();

	/** One-based source row the value was read from, 0 when not read from a sheet. */
	int getRow();

	/** One-based source column the value was read from, 0 when not read from a sheet. */
	int getColumn();
}
