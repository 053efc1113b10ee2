/*
 * Lets JPA keep a table's rows as one JSON text column. Restoring each cell's class is left to
 * ExternalTableData after load.
 */
package com.garlania.data.external_table;

import com.garlania.data.converter.JsonAttributeConverter;

import jakarta.persistence.Converter;

/**
 * Stores the rows of an external table as JSON text (an array of arrays of values). Dates and
 * times come back as ISO text and numbers as the smallest fitting type; the table turns them into
 * its column types when loaded.
 */
@Converter
public class TableRowsConverter extends JsonAttributeConverter<Object[][]>
		implements jakarta.persistence.AttributeConverter<Object[][], String> {

	/**
	 * The array class is needed at run time because generic types are erased.
	 */
	public TableRowsConverter() {
		super(Object[][].class);
	}
}
