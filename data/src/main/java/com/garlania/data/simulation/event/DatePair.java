/*
 * An immutable date range value with an ISO text form, used as the time of occurrences at a random
 * moment between two dates.
 */
package com.garlania.data.simulation.event;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** A date range, start and end included; written as "start,end". */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class DatePair implements Serializable {

	private LocalDate start;
	private LocalDate end;

	/**
	 * Parses "start,end" with ISO dates, e.g. "2024-01-01,2024-01-31".
	 *
	 * @throws IllegalArgumentException if the text is not two dates separated by a comma
	 */
	public static DatePair parseString(String s) {
		// Null text yields zero parts and falls into the error below. A trailing comma also gives
		// one part, since split drops trailing empty strings.
		String[] parts = s == null ? new String[0] : s.split(",");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Not a date pair: " + s);
		}
		// Each side is trimmed, so spaces around the comma are accepted. A malformed date throws
		// DateTimeParseException from LocalDate.parse, not the exception above.
		return new DatePair(LocalDate.parse(parts[0].trim()), LocalDate.parse(parts[1].trim()));
	}

	@Override
	public String toString() {
		// Writes the same comma-separated form that parseString reads.
		return start + "," + end;
	}
}
