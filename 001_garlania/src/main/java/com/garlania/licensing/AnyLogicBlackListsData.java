/*
 * Loads the revoked key hashes once, when the class is first initialised, and hands the same
 * unmodifiable set to every caller of getKeyHashBlackList. A read failure comes out of class
 * initialisation as an ExceptionInInitializerError wrapping the UncheckedIOException.
 */
package com.garlania.licensing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Hashes of revoked licence keys. They are read once from the classpath resource
 * {@value #RESOURCE}, one hash a line; blank lines and lines starting with '#' are skipped. Without
 * the resource no key is revoked.
 */
public final class AnyLogicBlackListsData {

	static final String RESOURCE = "/licensing/key-hash-blacklist.txt";

	private static final Set<String> KEY_HASH_BLACK_LIST = load();

	private AnyLogicBlackListsData() {
	}

	public static Set<String> getKeyHashBlackList() {
		return KEY_HASH_BLACK_LIST;
	}

	private static Set<String> load() {
		try (InputStream in = AnyLogicBlackListsData.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				return Set.of();
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				// Each line is trimmed before the checks, so an indented "# note" is still a
				// comment and "  ab12  " is kept as "ab12"; a hash listed twice becomes one entry.
				return reader.lines()
						.map(String::trim)
						.filter(l -> !l.isEmpty() && !l.startsWith("#"))
						.collect(Collectors.toUnmodifiableSet());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
