/*
 * Holds the single setting of a periodic policy: the fixed quantity ordered at every check.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Orders a fixed quantity at every periodic check. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyRegular extends AInventoryPolicyType {

	/**
	 * Has no validation rule and defaults to 0 with the no-argument constructor.
	 */
	@Parameter(name = "Quantity", type = EditorType.DoubleEditor)
	private double quantity;

	/**
	 * Sets only the quantity.
	 */
	public InventoryPolicyRegular(double quantity) {
		this.quantity = quantity;
	}
}
