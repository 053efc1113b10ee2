/*
 * Wraps one shared Jackson ObjectMapper, configured once, and turns its checked processing errors
 * into IllegalArgumentException with the class name in the message.
 */
package com.garlania.service.business.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Converts objects to and from JSON text with Jackson. Java time types are written as ISO
 * strings; unknown properties are ignored when reading.
 */
public final class JSONUtils {

	/**
	 * findAndRegisterModules adds every Jackson module on the class path, such as one for Java
	 * time types; with FAIL_ON_EMPTY_BEANS off, an object without properties is written as {}.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
		.findAndRegisterModules()
		.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
		.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
		.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private JSONUtils() {
	}

	/**
	 * @throws IllegalArgumentException when the object cannot be written as JSON
	 */
	public static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			// value is not null here, since Jackson writes null as the text null.
			throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as JSON", e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the text is not JSON of that class
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read " + cls.getName() + " from JSON", e);
		}
	}
}
