/*
 * Converts a custom table row to and from the jsonb column of its entity. On write, date and time
 * cells are replaced by their toString text. The row is then serialised by one shared ObjectMapper
 * and wrapped in a PGobject typed jsonb. On read, the JSON text is taken from a PGobject, or from
 * any other value's toString, and parsed back. Date cells therefore come back as strings, not as
 * date objects.
 */
package com.garlania.data.statistics;

import java.sql.SQLException;

import org.postgresql.util.PGobject;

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
public class CustomTableDataRowConverter implements AttributeConverter<CustomTableDataRow, Object> {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public Object convertToDatabaseColumn(CustomTableDataRow row) {
		if (row == null) {
			return null;
		}
		try {
			CustomTableDataRow written = new CustomTableDataRow(row.getData().stream()
					.map(cell -> cell instanceof TemporalAccessor ? (Object) cell.toString() : cell)
					.toList());
			// Bound as a jsonb value: the driver would send a plain string as varchar.
			PGobject json = new PGobject();
			json.setType("jsonb");
			json.setValue(MAPPER.writeValueAsString(written));
			return json;
		} catch (JsonProcessingException | SQLException e) {
			// Both failures become unchecked exceptions, because the AttributeConverter methods
			// cannot declare checked ones.
			throw new IllegalArgumentException("Cannot write custom table row", e);
		}
	}

	@Override
	public CustomTableDataRow convertToEntityAttribute(Object value) {
		if (value == null) {
			return null;
		}
		String json = value instanceof PGobject pg ? pg.getValue() : value.toString();
		try {
			return MAPPER.readValue(json, CustomTableDataRow.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read custom table row", e);
		}
	}
}
