/*
 * Models the scenario format versions as a closed set of constants, compared part by part. get
 * maps stored or imported text back to one of the KNOWN instances, and getLastExportVersion takes
 * the newest entry from the same list. Adding a version therefore means adding a constant and
 * appending it to KNOWN.
 */
package com.garlania.data.scenario;

import java.util.List;
import java.util.Objects;

/**
 * Version of the scenario format, written on export and compared on import. Versions are
 * ordered by their numeric parts; a qualifier (like "alpha") sorts before the plain release.
 */
public final class ScenarioVersion implements Comparable<ScenarioVersion> {

	public static final ScenarioVersion SCENARIO_VERSION_2_13_1 = new ScenarioVersion(2, 13, 1, null);
	public static final ScenarioVersion SCENARIO_VERSION_2_14 = new ScenarioVersion(2, 14, 0, null);
	public static final ScenarioVersion SCENARIO_VERSION_2_15 = new ScenarioVersion(2, 15, 0, null);
	public static final ScenarioVersion SCENARIO_VERSION_3_0_ALPHA = new ScenarioVersion(3, 0, 0, "alpha");
	public static final ScenarioVersion SCENARIO_VERSION_3_3_0 = new ScenarioVersion(3, 3, 0, null);
	public static final ScenarioVersion SCENARIO_VERSION_3_3_1 = new ScenarioVersion(3, 3, 1, null);
	public static final ScenarioVersion SCENARIO_VERSION_3_4_1 = new ScenarioVersion(3, 4, 1, null);
	public static final ScenarioVersion SCENARIO_VERSION_3_4_3 = new ScenarioVersion(3, 4, 3, null);
	public static final ScenarioVersion SCENARIO_VERSION_3_4_4 = new ScenarioVersion(3, 4, 4, null);

	/**
	 * Must stay in ascending order: the last entry is what exports write, and get returns the last
	 * entry that matches the text.
	 */
	private static final List<ScenarioVersion> KNOWN = List.of(SCENARIO_VERSION_2_13_1, SCENARIO_VERSION_2_14,
			SCENARIO_VERSION_2_15, SCENARIO_VERSION_3_0_ALPHA, SCENARIO_VERSION_3_3_0, SCENARIO_VERSION_3_3_1,
			SCENARIO_VERSION_3_4_1, SCENARIO_VERSION_3_4_3, SCENARIO_VERSION_3_4_4);

	private final int major;
	private final int minor;
	private final int patch;
	private final String qualifier;

	/**
	 * Private, so every instance is one of the constants above.
	 */
	private ScenarioVersion(int major, int minor, int patch, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.qualifier = qualifier;
	}

	/** The version written by the current export. */
	public static ScenarioVersion getLastExportVersion() {
		return KNOWN.get(KNOWN.size() - 1);
	}

	/**
	 * Returns the version written as text (as by {@link #toString()}), or null when the text is
	 * null or no known version.
	 */
	public static ScenarioVersion get(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		// Matches either the full or the short form, ignoring case, and reduce keeps the last
		// match. So "3.4" matches 3.4.1, 3.4.3 and 3.4.4 and yields 3.4.4, while "3.0" yields
		// 3.0.0-alpha.
		return KNOWN.stream()
				.filter(v -> v.toString().equalsIgnoreCase(t) || v.shortString().equalsIgnoreCase(t))
				.reduce((a, b) -> b)
				.orElse(null);
	}

	/** Major and minor part only, e.g. "3.4". */
	public String shortString() {
		return major + "." + minor;
	}

	@Override
	public int compareTo(ScenarioVersion o) {
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		if (c == 0) {
			c = Integer.compare(patch, o.patch);
		}
		if (c == 0 && !Objects.equals(qualifier, o.qualifier)) {
			// Reached only when the numbers are equal and the qualifiers differ. No qualifier
			// sorts last, so 3.0.0-alpha < 3.0.0; two qualifiers compare as strings.
			c = qualifier == null ? 1 : o.qualifier == null ? -1 : qualifier.compareTo(o.qualifier);
		}
		return c;
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when all four parts match, which agrees with hashCode over the same parts.
		return o instanceof ScenarioVersion v && compareTo(v) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch, qualifier);
	}

	/** E.g. "3.4.4" or "3.0.0-alpha". */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch + (qualifier == null ? "" : "-" + qualifier);
	}
}
