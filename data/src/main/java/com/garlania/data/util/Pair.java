/*
 * Immutable two-value holder; Lombok generates the getters, the constructor, value-based equals
 * and hashCode, and toString, and of is a shorthand for the constructor.
 */
package com.garlania.data.util;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;

/**
 * Immutable pair of two values.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Pair<T, U> implements Serializable {

	/**
	 * The fields are final, but the objects they refer to can still change.
	 */
	private final T first;
	private final U second;

	public static <T, U> Pair<T, U> of(T first, U second) {
		return new Pair<>(first, second);
	}
}
