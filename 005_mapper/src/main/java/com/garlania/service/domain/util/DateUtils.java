/*
 * Two static null-safe conversions; both use ZoneId.systemDefault, so their results depend on the
 * server's default zone.
 */
package com.garlania.service.domain.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Conversions between local date-times of the server's default zone and zoned date-times.
 */
public final class DateUtils {

	/**
	 * Private, so the class has no instances; only its static methods are used.
	 */
	private DateUtils() {
	}

	/** The local date-time taken in the system default zone; null stays null. */
	public static ZonedDateTime toZonedDateTime(LocalDateTime localDateTime) {
		return localDateTime == null ? null : localDateTime.atZone(ZoneId.systemDefault());
	}

	/** The same instant as a local date-time of the system default zone; null stays null. */
	public static LocalDateTime toLocalDateTime(ZonedDateTime zonedDateTime) {
		// Converts to the default zone before dropping the zone, so 12:00 at offset +02:00 becomes
		// 10:00 on a server whose default zone is UTC.
		return zonedDateTime == null ? null : zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
	}
}
