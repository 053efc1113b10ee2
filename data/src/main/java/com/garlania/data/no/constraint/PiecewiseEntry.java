/*
 * Entity holding one (quantity, value) point of a piecewise or step function. The copy constructor
 * duplicates a point for another function, and compareTo lets points be sorted by quantity.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.IModelObject;
import com.garlania.data.util.ITableDataSource;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One point (quantity, value) of a piecewise or step function. Entries order by quantity.
 */
@Entity(name = "PiecewiseEntry")
@Getter
@Setter
@NoArgsConstructor
public class PiecewiseEntry implements IModelObject, ITableDataSource, Comparable<PiecewiseEntry> {

	@Id
	@GeneratedValue
	private Long id;

	private double quantity;

	private Double value = 0.0;

	/** A copy of the entry's quantity and value (not its id). */
	public PiecewiseEntry(PiecewiseEntry other) {
		// The id stays null, so the copy gets its own generated id when persisted.
		this.quantity = other.quantity;
		this.value = other.value;
	}

	@Override
	public int compareTo(PiecewiseEntry o) {
		// Two entries with the same quantity compare as 0 whatever their values; Double.compare
		// puts NaN after every number.
		return Double.compare(quantity, o.quantity);
	}
}
