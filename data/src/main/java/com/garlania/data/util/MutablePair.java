/*
 * Mutable two-value holder whose getters, setters, equals, hashCode and toString are generated by
 * Lombok's @Data; of is a shorthand for the all-arguments constructor.
 */
package com.garlania.data.util;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Pair of two values that can be changed after creation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MutablePair<T, U> implements Serializable {

	/**
	 * equals and hashCode use both fields, so a pair changed while it is a key in a hash-based set
	 * or map can no longer be found there.
	 */
	private T first;
	private U second;

	public static <T, U> MutablePair<T, U> of(T first, U second) {
		return new MutablePair<>(first, second);
	}
}
