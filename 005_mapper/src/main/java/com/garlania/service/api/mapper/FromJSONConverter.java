/*
 * Parses JSON text into the type given by a subclass's type argument, using one shared Jackson
 * ObjectMapper. A subclass must fix that argument, as STRING_TO_IDS does, for the class lookup to
 * work.
 */
package com.garlania.service.api.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.modelmapper.AbstractConverter;
import org.modelmapper.internal.typetools.TypeResolver;

@SuppressWarnings("java:S6548")
public abstract class FromJSONConverter<T> extends AbstractConverter<String, T> {
	
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	private final Class<T> clazz = (Class<T>) TypeResolver.resolveRawArgument(FromJSONConverter.class, getClass());

	@SuppressWarnings("unchecked")
	@Override
	public T convert(String source) {
		if(source == null) return null;
	
		try {
			return objectMapper.readValue(source, clazz);
		} catch (IOException e) {
			// Jackson parse errors are IOExceptions and are rethrown here unchecked.
			throw new RuntimeException(e);
		}
	}

	
	
}
