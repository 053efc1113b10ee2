/*
 * Holds the two numbers of a reorder-point policy: the level R that triggers an order and the
 * quantity Q that is ordered.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** (R, Q): when the stock falls to R or below, order Q. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyRQ extends AInventoryPolicyType {

	/**
	 * Has no validation rule, so any double is accepted.
	 */
	@Parameter(name = "R", type = EditorType.DoubleEditor)
	private double r;

	@Parameter(name = "Q", type = EditorType.DoubleEditor)
	private double q;

	/**
	 * Stores both values as given.
	 */
	public InventoryPolicyRQ(double r, double q) {
		this.r = r;
		this.q = q;
	}
}
