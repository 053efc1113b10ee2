/*
 * Builds a stable SHA-256 hex identifier from an ordered list of strings joined with a
 * control-character separator.
 */
package com.garlania.service.business.milk_runs.util;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hashes that identify table rows and orders across requests.
 */
public final class HashUtils {
	// Keeps ("ab", "c") and ("a", "bc") apart
	private static final String SEPARATOR = "\u001F";

	private HashUtils() {
	}

	/**
	 * SHA-256 hex of the parts in their order; null parts count as empty strings.
	 */
	public static String getHashInternal(String... parts) {
		return getHashInternal(Stream.of(parts));
	}

	public static String getHashInternal(Stream<String> parts) {
		// A null part and an empty part hash alike; the result is 64 lowercase hex characters.
		return DigestUtils.sha256Hex(parts
			.map(p -> null == p ? "" : p)
			.collect(Collectors.joining(SEPARATOR)));
	}
}
