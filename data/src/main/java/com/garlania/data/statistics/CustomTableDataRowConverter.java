package com.garlania.data.statistics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.sql.SQLException;
import java.time.temporal.TemporalAccessor;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import org.postgresql.util.PGobject;

/**
 * Stores a custom table row as JSON text ({@code {"data":[...]}}) in a jsonb column, bound as a
 * jsonb value (PostgreSQL casts no plain text parameter to jsonb). Dates are written as ISO text.
 */
@Converter
public class CustomTableDataRowConverter implements AttributeConverter<CustomTableDataRow, PGobject> {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public PGobject convertToDatabaseColumn(CustomTableDataRow row) {
		if (row == null) {
			return null;
		}
		try {
			CustomTableDataRow written = new CustomTableDataRow(row.getData().stream()
					.map(cell -> cell instanceof TemporalAccessor ? (Object) cell.toString() : cell)
					.toList());
			PGobject json = new PGobject();
			json.setType("jsonb");
			json.setValue(MAPPER.writeValueAsString(written));
			return json;
		} catch (JsonProcessingException | SQLException e) {
			throw new IllegalArgumentException("Cannot write custom table row", e);
		}
	}

	@Override
	public CustomTableDataRow convertToEntityAttribute(PGobject json) {
		if (json == null || json.getValue() == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json.getValue(), CustomTableDataRow.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read custom table row", e);
		}
	}
}
