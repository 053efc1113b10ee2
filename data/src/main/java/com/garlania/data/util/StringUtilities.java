/*
 * Static text helpers for the data module: joining bills of materials and other collections,
 * null-tolerant emptiness, containment and ordering checks, ids derived from text, unique scenario
 * names, filename sanitizing and hex conversion. The methods share no state and do not call one
 * another, so each can be changed on its own.
 */
package com.garlania.data.util;

import com.garlania.data.basic.production.BOMString;
import com.garlania.data.scenario.Scenario;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public final class StringUtilities {

	private StringUtilities() {
	}

	/**
	 * @return the lines of a bill of materials as "product x quantity", separated by ", "; "" for
	 *         null
	 */
	public static String toString(List<BOMString> bom) {
		if (bom == null) {
			return "";
		}
		// Each item's text comes from BOMString.toString. An empty list gives "", and a null
		// element in the list throws NullPointerException from the method reference.
		return bom.stream().map(BOMString::toString).collect(Collectors.joining(", "));
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return true when text contains part, ignoring case; a null part (no search text) is found in any
	 *         text, a null text holds no other part
	 */
	public static boolean containsIgnoreCase(String text, String part) {
		if (part == null) {
			return true;
		}
		if (text == null) {
			return false;
		}
		// Locale.ROOT keeps the lowercasing independent of the default locale, so "Steel Beam"
		// contains "BEAM" on every machine. An empty part is found in any non-null text.
		return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return a stable id derived from the text: equal texts give equal ids
	 */
	public static String generateId(String text) {
		// The result is a name-based (MD5) UUID of the UTF-8 bytes. String.valueOf turns a null
		// text into "null", so null and "null" give the same id.
		return UUID.nameUUIDFromBytes(String.valueOf(text).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * @return name if no scenario has it, otherwise {@code name (n)} with the smallest free n
	 */
	public static String generateValidName(String name, Collection<? extends Scenario> scenarios) {
		// Null scenario names are dropped, so a null name is returned as is. A null collection
		// throws NullPointerException.
		Set<String> taken = scenarios.stream()
				.map(Scenario::getName)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		if (!taken.contains(name)) {
			return name;
		}
		// With "Plan", "Plan (1)" and "Plan (3)" taken, asking for "Plan" tries n=1 (taken), then
		// n=2 (free), and returns "Plan (2)". A name that is itself free is returned unchanged,
		// even if numbered copies exist.
		int n = 1;
		while (taken.contains(name + " (" + n + ")")) {
			n++;
		}
		return name + " (" + n + ")";
	}

	/**
	 * Replaces every character that is not a letter, digit or '_' by '_'.
	 */
	/**
	 * Compares ignoring case, then by case; null comes first.
	 */
	public static int compareString(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		// The case-sensitive tie-break makes the order total. "abc" against "ABC" ties ignoring
		// case, then compareTo puts "ABC" first, because 'A' (65) comes before 'a' (97).
		int result = a.compareToIgnoreCase(b);
		return result != 0 ? result : a.compareTo(b);
	}

	/**
	 * \p{L} and \p{N} are Unicode letters and numbers, so accented letters stay and "my file.txt"
	 * becomes "my_file_txt". A null name throws NullPointerException.
	 */
	public static String sanitizeFilename(String name) {
		return name.replaceAll("[^\\p{L}\\p{N}_]", "_");
	}

	public static <T> String join(Collection<T> items, Function<? super T, String> toText, String separator) {
		return items.stream().map(toText).collect(Collectors.joining(separator));
	}

	public static String encodeHex(byte[] bytes) {
		// The output is lowercase, two characters per byte, with no separator, for example the
		// bytes 0x0A and 0xFF give "0aff".
		return HexFormat.of().formatHex(bytes);
	}

	public static byte[] decodeHex(String hex) {
		// Either case is accepted, so this reverses encodeHex. Odd length or a non-hex character
		// throws IllegalArgumentException.
		return HexFormat.of().parseHex(hex);
	}
}
