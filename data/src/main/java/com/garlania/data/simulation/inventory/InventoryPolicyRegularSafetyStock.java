/*
 * Combines a fixed periodic quantity with the inherited safety stock to estimate the average stock
 * level.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Orders a fixed quantity at every periodic check, on top of a safety stock. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyRegularSafetyStock extends InventoryPolicyWithSafetyStock {

	@Parameter(name = "Quantity", type = EditorType.DoubleEditor)
	private double quantity;

	/** safety stock plus half the regular quantity (the average of a saw-tooth stock) */
	@Override
	public double getExpectedInventoryAmount() {
		// For example, safety stock 10 and quantity 50 give 10 + 50 / 2 = 35.
		return getSafetyStock() + quantity / 2;
	}
}
