/*
 * Converts Occurrence values to and from PostgreSQL json through Jackson. Writing stores the type
 * name under "type" plus the subclass fields as text. Reading dispatches on that name to rebuild
 * the matching subclass. A null occurrence and a null column map to each other, and null fields
 * are written as JSON null and read back as null.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.distribution.DistributionValueGenerator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.postgresql.util.PGobject;

/**
 * Stores an {@link Occurrence} in a PostgreSQL json column, e.g.
 * {"type":"Date","dateTime":"2024-01-01T08:00"}, {"type":"Delay","distribution":"..."} or
 * {"type":"Random","start":"2024-01-01","end":"2024-01-31"}.
 */
@Converter
public class OccurrenceConverter implements AttributeConverter<Occurrence, PGobject> {

	/**
	 * One shared mapper. ObjectMapper is thread-safe once configured, and it is never reconfigured
	 * here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public PGobject convertToDatabaseColumn(Occurrence occurrence) {
		if (occurrence == null) {
			return null;
		}
		ObjectNode node = MAPPER.createObjectNode();
		// Reading passes this enum name to valueOf, so renaming a constant makes stored rows
		// unreadable.
		node.put("type", occurrence.getType().name());
		if (occurrence instanceof Occurrence.Date d) {
			// Date-times are written as ISO text, which LocalDateTime.parse reads back.
			node.put("dateTime", d.getDateTime() == null ? null : d.getDateTime().toString());
		} else if (occurrence instanceof Occurrence.RandomDelayInDays r) {
			// The distribution is kept as its toString text and read back with
			// DistributionValueGenerator.parse, so those two must stay in step.
			node.put("distribution", r.getDistribution() == null ? null : r.getDistribution().toString());
		} else if (occurrence instanceof Occurrence.BetweenDates b) {
			node.put("start", b.getStart() == null ? null : b.getStart().toString());
			node.put("end", b.getEnd() == null ? null : b.getEnd().toString());
		}
		try {
			PGobject json = new PGobject();
			// Declaring the json type lets PostgreSQL accept the text for a json column.
			json.setType("json");
			json.setValue(MAPPER.writeValueAsString(node));
			return json;
		} catch (JsonProcessingException | SQLException e) {
			// Both checked exceptions are wrapped, because the converter methods cannot throw
			// checked exceptions.
			throw new IllegalArgumentException("Cannot store occurrence " + occurrence, e);
		}
	}

	@Override
	public Occurrence convertToEntityAttribute(PGobject column) {
		if (column == null || column.getValue() == null) {
			return null;
		}
		try {
			JsonNode node = MAPPER.readTree(column.getValue());
			// A missing type gives an empty string, and valueOf then throws
			// IllegalArgumentException.
			OccurrenceType type = OccurrenceType.valueOf(node.path("type").asText());
			return switch (type) {
				// Date parse errors surface as DateTimeParseException, which the catch below does
				// not wrap.
				case Date -> new Occurrence.Date(text(node, "dateTime") == null ? null : LocalDateTime.parse(text(node, "dateTime")));
				case Delay -> new Occurrence.RandomDelayInDays(text(node, "distribution") == null ? null
						: DistributionValueGenerator.parse(text(node, "distribution")));
				case Random -> new Occurrence.BetweenDates(
						text(node, "start") == null ? null : LocalDate.parse(text(node, "start")),
						text(node, "end") == null ? null : LocalDate.parse(text(node, "end")));
			};
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read occurrence " + column.getValue(), e);
		}
	}

	private static String text(JsonNode node, String field) {
		JsonNode value = node.get(field);
		// A missing key and a JSON null both give null, which decides whether the callers parse a
		// value.
		return value == null || value.isNull() ? null : value.asText();
	}
}
