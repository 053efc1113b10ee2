/*
 * Embeddable grid position and size. @Data bases equals and hashCode on all four numbers, so two
 * layouts with the same numbers are equal. copy returns a new instance with the same values.
 */
package com.garlania.data.statistics.dashboard;

import jakarta.persistence.Embeddable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Position and size of a chart on the dashboard grid, in grid cells.
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LayoutData {

	private int startCol;
	private int startRow;
	private int width;
	private int height;

	public LayoutData copy() {
		return new LayoutData(startCol, startRow, width, height);
	}
}
