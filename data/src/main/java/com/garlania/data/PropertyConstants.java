/*
 * Static membership test for property names.
 */
package com.garlania.data;

import java.util.Arrays;

/**
 * Helpers for property names.
 */
public final class PropertyConstants {

	private PropertyConstants() {
	}

	/**
	 * @return true when propertyName is one of names
	 */
	public static boolean contains(String propertyName, String[] names) {
		// Uses equals, so a null propertyName matches only a null entry in names.
		return Arrays.asList(names).contains(propertyName);
	}
}
