/*
 * Describes one column of an external table and converts raw values into the Java class that its
 * type text names. getExpectedJavaClass maps the type to a class. toColumnValue uses that class to
 * coerce values read from a database or restored from JSON, so all cells of a row carry their
 * column's class.
 */
package com.garlania.data.external_table;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column of an external table: its name, the type of its values ("BOOLEAN", "INTEGER", "LONG",
 * "DOUBLE", "DATE", "DATETIME", "TIME" or "CHARACTER"), its position and whether it is part of the
 * table's primary key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private int index;
	private boolean primaryKey;

	/**
	 * @return the class of the values of this column (String for text or an unknown type)
	 */
	@JsonIgnore
	public Class<?> getExpectedJavaClass() {
		// A column without a type is treated as text, so its values are kept as strings.
		if (type == null) {
			return String.class;
		}
		return switch (type) {
			case "BOOLEAN" -> Boolean.class;
			case "INTEGER" -> Integer.class;
			case "LONG" -> Long.class;
			case "DOUBLE" -> Double.class;
			case "DATE" -> LocalDate.class;
			case "DATETIME" -> LocalDateTime.class;
			case "TIME" -> LocalTime.class;
			default -> String.class;
		};
	}

	/**
	 * @return the value as an instance of the expected class of this column, e.g. a number read
	 *         back from JSON or a date given as ISO text; null stays null
	 */
	public Object toColumnValue(Object value) {
		if (value == null) {
			return null;
		}
		Class<?> expected = getExpectedJavaClass();
		// A value that already has the right class is returned as it is.
		if (expected.isInstance(value)) {
			return value;
		}
		// Numbers are converted directly. For example, Integer 5 in a DOUBLE column becomes 5.0
		// and Long 7 in an INTEGER column becomes 7. A value too large for int is narrowed as a
		// Java cast would do.
		if (value instanceof Number number) {
			if (expected == Double.class) {
				return number.doubleValue();
			} else if (expected == Integer.class) {
				return number.intValue();
			} else if (expected == Long.class) {
				return number.longValue();
			}
		}
		// Any other value is parsed from its text. Text that does not parse throws the parser's
		// runtime exception, such as NumberFormatException for "x" in an INTEGER column.
		String text = value.toString();
		// Boolean.valueOf yields true only for "true" in any case, so the number 1 in a BOOLEAN
		// column becomes false.
		if (expected == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (expected == Double.class) {
			return Double.valueOf(text);
		} else if (expected == Integer.class) {
			return Integer.valueOf(text);
		} else if (expected == Long.class) {
			return Long.valueOf(text);
		} else if (expected == LocalDate.class) {
			return LocalDate.parse(text);
		} else if (expected == LocalDateTime.class) {
			return LocalDateTime.parse(text);
		} else if (expected == LocalTime.class) {
			return LocalTime.parse(text);
		}
		return text;
	}
}
