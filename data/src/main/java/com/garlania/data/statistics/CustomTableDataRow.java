/*
 * Holds one custom table row's cells as a mutable list that the row converter writes and reads as
 * a whole.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The cells of one custom table row; stored as the JSON document {@code {"data":[...]}}.
 */
@Getter
@Setter
@NoArgsConstructor
public class CustomTableDataRow {

	private List<Object> data = new ArrayList<>();

	public CustomTableDataRow(List<Object> data) {
		// Copies the list; null gives an empty row.
		this.data = data == null ? new ArrayList<>() : new ArrayList<>(data);
	}
}
