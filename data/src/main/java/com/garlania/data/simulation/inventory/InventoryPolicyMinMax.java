/*
 * Holds the reorder level and the order-up-to level of a min/max policy. They are set through the
 * constructors or the Lombok setters, and both fields are checked by one shared bounds rule.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** (s, S): when the stock falls to min or below, order up to max. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyMinMax extends AInventoryPolicyType {

	/**
	 * The same bounds rule is placed on min and on max, so a violation can be reported on either
	 * field.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.INVENTORY_POLICY_MIN_MAX_BOUNDS_ERROR)
	@Parameter(name = "Min", type = EditorType.DoubleEditor)
	private double min;

	@ValidationField(rule = ValidationFieldRuleEnum.INVENTORY_POLICY_MIN_MAX_BOUNDS_ERROR)
	@Parameter(name = "Max", type = EditorType.DoubleEditor)
	private double max;

	/**
	 * No checks are made here, so min greater than max is stored as given.
	 */
	public InventoryPolicyMinMax(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/** copy of another policy's levels */
	public InventoryPolicyMinMax(InventoryPolicyMinMax other) {
		// Copies only the two levels declared in this class.
		this.min = other.min;
		this.max = other.max;
	}
}
