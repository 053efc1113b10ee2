package com.garlania.data.statistics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.time.temporal.TemporalAccessor;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a custom table row as JSON text ({@code {"data":[...]}}) in a jsonb column. Dates are
 * written as ISO text.
 */
@Converter
public class CustomTableDataRowConverter implements AttributeConverter<CustomTableDataRow, String> {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public String convertToDatabaseColumn(CustomTableDataRow row) {
		if (row == null) {
			return null;
		}
		try {
			CustomTableDataRow written = new CustomTableDataRow(row.getData().stream()
					.map(cell -> cell instanceof TemporalAccessor ? (Object) cell.toString() : cell)
					.toList());
			return MAPPER.writeValueAsString(written);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot write custom table row", e);
		}
	}

	@Override
	public CustomTableDataRow convertToEntityAttribute(String json) {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, CustomTableDataRow.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read custom table row", e);
		}
	}
}
