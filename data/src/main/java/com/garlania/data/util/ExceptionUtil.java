/*
 * Adapts code that throws checked exceptions to java.util.function.Function for use in streams.
 * logException wraps a ThrowingFunction so that any failure is logged at error level before it
 * propagates unchecked.
 */
package com.garlania.data.util;

import org.slf4j.Logger;

import java.util.function.Function;

/**
 * Helpers to use code that throws checked exceptions in streams.
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * A function that may throw a checked exception.
	 */
	@FunctionalInterface
	public interface ThrowingFunction<T, R> {
		R apply(T t) throws Exception;
	}

	/**
	 * Wraps the function: an exception it throws is logged and rethrown as an unchecked one.
	 */
	public static <T, R> Function<T, R> logException(Logger logger, ThrowingFunction<T, R> function) {
		return t -> {
			try {
				return function.apply(t);
			} catch (RuntimeException e) {
				// Runtime exceptions are logged and rethrown as they are, so callers see the
				// original type; checked ones are wrapped in IllegalStateException with the
				// original as cause.
				logger.error(e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new IllegalStateException(e);
			}
		};
	}
}
