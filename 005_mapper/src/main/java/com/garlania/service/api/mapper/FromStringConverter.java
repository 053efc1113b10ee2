/*
 * Base for converters from String that apply a supplied function, returning null for null input
 * without calling it; anonymous subclasses keep the target type visible.
 */
package com.garlania.service.api.mapper;

import java.util.function.Function;

import org.modelmapper.AbstractConverter;

public abstract class FromStringConverter<T> extends AbstractConverter<String, T> {

	private final Function<String, T> lambda;

	public FromStringConverter(Function<String, T> lambda) {
		super();
		this.lambda = lambda;
	}

	@Override
	protected T convert(String source) {
		return source == null ? null : lambda.apply(source);
	}
	
	
}
