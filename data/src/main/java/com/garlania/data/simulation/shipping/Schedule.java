/*
 * Persists one schedule row: a destination, a product, a quantity and a date-time, with a trip id
 * and a stop index that group and order rows; the copy constructor duplicates a row so it can be
 * saved as a new one.
 */
package com.garlania.data.simulation.shipping;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.product.Product;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A row of a shipping schedule: what goes to a destination at a date, grouped by trip. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Schedule implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private FacilityData destination;

	@ManyToOne
	private Product product;

	private double quantity;

	private LocalDateTime dateTime;

	/** rows with the same trip id leave together */
	private String tripId;

	/** position of the stop within its trip */
	private int orderIndex;

	/** copy of another row, with a new id */
	public Schedule(Schedule other) {
		// Copies every field except id, so the copy gets a freshly generated id when persisted;
		// destination and product stay shared references.
		this.destination = other.destination;
		this.product = other.product;
		this.quantity = other.quantity;
		this.dateTime = other.dateTime;
		this.tripId = other.tripId;
		this.orderIndex = other.orderIndex;
	}
}
