/*
 * Converts between java.util.Date and the java.time types using the system default time zone, and
 * truncates dates, date-times and times to a ChronoUnit. Every method returns null for null input.
 * The truncate methods extend java.time's truncatedTo to units longer than a day: YEARS and MONTHS
 * snap to the first day, other long units drop to the day or to midnight.
 */
package com.garlania.data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Conversions between java.util.Date and java.time values (in the system time zone) and
 * truncation of dates to a unit. Null converts to null.
 */
public final class DateUtils {

	private DateUtils() {
	}

	public static LocalDateTime DateToLocalDateTime(Date date) {
		// The Date's instant is read in the system default zone, so the same Date gives different
		// local values on machines set to different zones.
		return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	public static LocalDate DateToLocalDate(Date date) {
		return date == null ? null : DateToLocalDateTime(date).toLocalDate();
	}

	public static Date LocalDateTimeToDate(LocalDateTime dateTime) {
		// A local time inside a daylight-saving gap is moved forward by the length of the gap, and
		// one inside an overlap takes the earlier offset, as ZonedDateTime conversion does.
		return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public static Date LocalDateToDate(LocalDate date) {
		return date == null ? null : LocalDateTimeToDate(date.atStartOfDay());
	}

	/**
	 * @return the same instant as the local (system zone) date-time, expressed at the offset
	 */
	public static OffsetDateTime LocalDateTimeToOffsetDateTime(LocalDateTime dateTime, ZoneOffset offset) {
		// The local value is first placed in the system zone, then shifted to the offset keeping
		// the instant; for example, 12:00 in a zone at +02:00 becomes 10:00Z at offset UTC.
		return dateTime == null ? null
				: dateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(offset).toOffsetDateTime();
	}

	/**
	 * Drops every field smaller than the unit; YEARS and MONTHS keep the first day of the year or
	 * month, a null unit keeps the value.
	 */
	public static LocalDate truncate(LocalDate date, ChronoUnit unit) {
		if (date == null || unit == null) {
			return date;
		}
		return switch (unit) {
			// 2024-05-17 truncates to 2024-01-01 with YEARS and to 2024-05-01 with MONTHS; every
			// other unit returns the date unchanged.
			case YEARS -> date.withDayOfYear(1);
			case MONTHS -> date.withDayOfMonth(1);
			default -> date;
		};
	}

	public static LocalDateTime truncate(LocalDateTime dateTime, ChronoUnit unit) {
		if (dateTime == null || unit == null) {
			return dateTime;
		}
		return switch (unit) {
			case YEARS, MONTHS -> truncate(dateTime.toLocalDate(), unit).atStartOfDay();
			// truncatedTo rejects units longer than a day, so WEEKS, DECADES and the like stop at
			// the start of the day; for example, 10:37:12 truncates to 10:00 with HOURS.
			default -> unit.getDuration().compareTo(ChronoUnit.DAYS.getDuration()) > 0
					? dateTime.truncatedTo(ChronoUnit.DAYS) : dateTime.truncatedTo(unit);
		};
	}

	public static LocalTime truncate(LocalTime time, ChronoUnit unit) {
		if (time == null || unit == null) {
			return time;
		}
		// A unit of a day or longer leaves nothing of the time, so midnight is returned instead of
		// calling truncatedTo, which would reject it.
		return unit.getDuration().compareTo(ChronoUnit.DAYS.getDuration()) >= 0 ? LocalTime.MIDNIGHT : time.truncatedTo(unit);
	}
}
