/*
 * Stores, per destination and product, how ordered quantities are rounded to whole batches, and
 * performs that rounding in apply.
 */
package com.garlania.data.simulation.batch;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** How a destination rounds the quantity it orders of a product to whole sale batches. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class OrderingRule extends ASimulationPersistable {

	/** Rounding of an ordered quantity to whole batches. */
	public enum Rule {
		ROUND_UP,
		ROUND_DOWN,
		ROUND_NEAREST;
	}

	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData destination;

	@ManyToOne
	private Product product;

	/**
	 * Stored by constant name, so renaming a Rule constant breaks saved rows while reordering the
	 * constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private Rule rule = Rule.ROUND_UP;

	public OrderingRule(Scenario scenario) {
		super(scenario);
	}

	/** @return the quantity rounded to a whole number of batches of the size */
	public double apply(double quantity, double batchSize) {
		// A zero or negative batch size cannot divide the quantity, so the quantity is returned
		// unchanged.
		if (batchSize <= 0) {
			return quantity;
		}
		double batches = quantity / batchSize;
		// Quantity 23 with batch size 10 gives 30 rounding up, 20 rounding down and 20 rounding to
		// nearest. rint breaks ties to even, so 25 gives 20 and 35 gives 40.
		return batchSize * switch (rule) {
			case ROUND_UP -> Math.ceil(batches);
			case ROUND_DOWN -> Math.floor(batches);
			case ROUND_NEAREST -> Math.rint(batches);
		};
	}
}
