/*
 * Maps each banner kind to the lower-case name used in descriptors, and looks a constant up again
 * from such a name.
 */
package com.garlania.data.banner;

import lombok.Getter;

import java.util.Arrays;

/**
 * Kind of banner. The ordinal is part of banner ids handed to clients, so new constants go last.
 */
@Getter
public enum BannerType {
	ACTION("action"),
	NEW_RELEASE("new-release"),
	NOTIFY("notify");

	/** Name used in the banner descriptor. */
	private final String description;

	BannerType(String description) {
		this.description = description;
	}

	/**
	 * @return the type with the description (case ignored), or null
	 */
	public static BannerType findByDescription(String description) {
		// Scans all constants in order. A null description matches none and yields null, because
		// equalsIgnoreCase returns false for null.
		return Arrays.stream(values()).filter(t -> t.description.equalsIgnoreCase(description)).findFirst().orElse(null);
	}
}
