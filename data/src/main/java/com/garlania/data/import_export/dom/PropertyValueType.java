package com.garlania.data.import_export.dom;

/**
 * Shape of the values of a table column.
 */
public enum PropertyValueType {
	/** One cell ({@link SimpleValue}). */
	SIMPLE_VALUE,
	/** Several cells ({@link MultiValue}). */
	MULTI_VALUE,
	/** A custom type: class name and parameter name/value pairs ({@link CustomTypeValue}). */
	CUSTOM_TYPE,
	/** Image data. */
	IMAGE
}
