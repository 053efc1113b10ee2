/*
 * Builds message keys for enum constants, so each constant can be looked up in the localized
 * message resources.
 */
package com.garlania.data.util;

/**
 * Message codes of values that have a localized text of their own.
 */
public final class WellKnownMessageCodes {

	public static final String PREFIX = "i18n-";

	private WellKnownMessageCodes() {
	}

	/**
	 * @return the code of an enum constant: {@code i18n-<EnumClass>_<CONSTANT>}
	 */
	public static String messageCode(Enum<?> value) {
		// For constant ACTIVE of an enum named Status this gives "i18n-Status_ACTIVE".
		// getDeclaringClass names the enum itself even for constants that have a body of their
		// own.
		return PREFIX + value.getDeclaringClass().getSimpleName() + "_" + value.name();
	}
}
