/*
 * Two static checks on search strings: whether a value is fully quoted, and stripping the outer
 * quotes while leaving inner quotes alone.
 */
package com.garlania.service.business;

/**
 * Helpers for search values: a value in double quotes asks for an exact match.
 */
public final class StringUtils {

	private static final char QUOTE = '"';

	private StringUtils() {
	}

	/**
	 * True for a value of at least two characters that starts and ends with a double quote, such as
	 * "\"Plant A\"". Null gives false.
	 */
	public static boolean isSurroundedWithQuotes(String value) {
		// The length check keeps a lone "\"" from counting, since its first and last character are
		// the same quote. "\"\"" counts and strips to an empty string.
		return value != null && value.length() >= 2 && value.charAt(0) == QUOTE && value.charAt(value.length() - 1) == QUOTE;
	}

	/**
	 * Strips the surrounding double quotes: "\"Plant A\"" becomes "Plant A". A value that is not
	 * surrounded with quotes is returned as it is.
	 */
	public static String removeFirstAndLastQuotes(String value) {
		return isSurroundedWithQuotes(value) ? value.substring(1, value.length() - 1) : value;
	}
}
