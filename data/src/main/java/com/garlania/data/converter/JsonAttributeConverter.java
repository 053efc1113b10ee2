/*
 * Base for JPA converters that store a value object as JSON text through one shared Jackson
 * mapper; subclasses only pass their class.
 */
package com.garlania.data.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import jakarta.persistence.AttributeConverter;

/**
 * Stores a value object as JSON text.
 */
public abstract class JsonAttributeConverter<T> implements AttributeConverter<T, String> {

	/**
	 * Dates are written as ISO text rather than numbers, and unknown properties in stored JSON are
	 * ignored, so fields dropped from a class do not break reading old rows.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/**
	 * Target class for reading, also used to name the type in error messages.
	 */
	private final Class<T> type;

	protected JsonAttributeConverter(Class<T> type) {
		this.type = type;
	}

	@Override
	public String convertToDatabaseColumn(T attribute) {
		if (attribute == null) {
			return null;
		}
		try {
			return MAPPER.writeValueAsString(attribute);
		} catch (JsonProcessingException e) {
			// Wrapped as unchecked because the converter interface declares no checked exceptions.
			throw new IllegalArgumentException("Cannot write " + type.getSimpleName() + " as JSON", e);
		}
	}

	@Override
	public T convertToEntityAttribute(String json) {
		// An empty column reads as null, just like a null one.
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read " + type.getSimpleName() + " from JSON", e);
		}
	}
}
