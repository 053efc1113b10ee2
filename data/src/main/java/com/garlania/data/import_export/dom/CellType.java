/*
 * Names the kinds of object a single cell can hold, with NULL for a cell holding nothing.
 */
package com.garlania.data.import_export.dom;

/**
 * Kind of the object a {@link SimpleValue} holds, which decides how a cell is written.
 */
public enum CellType {
	NULL,
	STRING,
	INTEGER,
	LONG,
	DOUBLE,
	BOOLEAN,
	/** LocalDate, LocalDateTime, LocalTime or OffsetDateTime. */
	DATE
}
