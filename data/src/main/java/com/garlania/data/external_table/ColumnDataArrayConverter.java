/*
 * Lets JPA store a ColumnData array as JSON text through the shared converter.
 */
package com.garlania.data.external_table;

import com.garlania.data.converter.JsonAttributeConverter;

import jakarta.persistence.Converter;

/**
 * Stores the columns of an external table as JSON text.
 */
@Converter
public class ColumnDataArrayConverter extends JsonAttributeConverter<ColumnData[]>
		implements jakarta.persistence.AttributeConverter<ColumnData[], String> {

	/**
	 * The array class is passed because generic types are erased at run time.
	 */
	public ColumnDataArrayConverter() {
		super(ColumnData[].class);
	}
}
