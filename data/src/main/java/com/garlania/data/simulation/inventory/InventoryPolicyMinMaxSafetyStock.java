/*
 * Adds min and max levels on top of the inherited safety stock. It turns them into an expected
 * average stock that stays above the safety stock.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** (s, S) levels on top of a safety stock. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyMinMaxSafetyStock extends InventoryPolicyWithSafetyStock {

	/**
	 * Uses its own bounds rule, separate from the plain min/max policy.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.INVENTORY_POLICY_MIN_MAX_SS_BOUNDS_ERROR)
	@Parameter(name = "Min", type = EditorType.DoubleEditor)
	private double min;

	@ValidationField(rule = ValidationFieldRuleEnum.INVENTORY_POLICY_MIN_MAX_SS_BOUNDS_ERROR)
	@Parameter(name = "Max", type = EditorType.DoubleEditor)
	private double max;

	/**
	 * The safety stock field is private in the superclass, so it is set through the inherited
	 * setter.
	 */
	public InventoryPolicyMinMaxSafetyStock(double min, double max, double safetyStock) {
		this.min = min;
		this.max = max;
		setSafetyStock(safetyStock);
	}

	/** safety stock plus the middle of the [min, max] band */
	@Override
	public double getExpectedInventoryAmount() {
		// For example, safety stock 10, min 20 and max 40 give 10 + (20 + 40) / 2 = 40.
		return getSafetyStock() + (min + max) / 2;
	}
}
