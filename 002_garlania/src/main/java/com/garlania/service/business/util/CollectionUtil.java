/*
 * Null-tolerant helpers: an emptiness test, a get-or-insert for maps, and list concatenation.
 */
package com.garlania.service.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Small helpers for collections and maps.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * @return true for a null or empty collection
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * Returns the value of the key, first putting the default value when the map has none.
	 */
	public static <K, V> V getOrPutDefault(Map<K, V> map, K key, V defaultValue) {
		V value = map.get(key);
		// A key mapped to null counts as absent and is overwritten; a null default stores null and
		// returns null.
		if (value == null) {
			value = defaultValue;
			map.put(key, value);
		}
		return value;
	}

	/**
	 * A new list with the elements of the lists in order; null lists are skipped.
	 */
	@SafeVarargs
	public static <T> List<T> concat(List<? extends T>... lists) {
		// Always a new mutable ArrayList, even when no lists or only null lists are given.
		List<T> result = new ArrayList<>();
		for (List<? extends T> list : lists) {
			if (list != null) {
				result.addAll(list);
			}
		}
		return result;
	}
}
