/*
 * Describes one custom-table column: its heading, the kind of its values, and how an empty cell is
 * shown.
 */
package com.garlania.data.statistics;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Header of one custom table column.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CustomTableColumnMeta {

	/** Kind of the values of a column. */
	public enum ColumnType {
		/**
		 * The column kinds a custom table can declare.
		 */
		NUMBER,
		BIG_INTEGER,
		STRING,
		DATE
	}

	private String columnName;

	@Enumerated(EnumType.STRING)
	private ColumnType columnType;

	/** Show an empty cell as "N/A". */
	private boolean showEmptyAsNA;

	/**
	 * Empty cells are not shown as "N/A" unless asked for.
	 */
	public CustomTableColumnMeta(String columnName, ColumnType columnType) {
		this(columnName, columnType, false);
	}
}
