/*
 * Base for converters to String that apply a supplied function, defaulting to toString(), and
 * return null for null input; convert is public, so IDENTIFIABLE_TO_UUID_STRING calls it directly.
 */
package com.garlania.service.api.mapper;

import java.util.function.Function;

import org.modelmapper.AbstractConverter;

@SuppressWarnings("java:S6548")
public abstract class ToStringConverter<T> extends AbstractConverter<T, String> {

	private final Function<T, String> lambda;
	
	public ToStringConverter() {
		this(Object::toString);
	}
	
	public ToStringConverter(Function<T, String> lambda) {
		this.lambda = lambda;
	}

	@Override
	public String convert(T source) {
		return source == null ? null : lambda.apply(source);
	}
	
	
	
}
