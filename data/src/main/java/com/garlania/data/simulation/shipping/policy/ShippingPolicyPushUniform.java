/*
 * Push shipping policy type: isPush returns true, and a quantity and a period in days are its
 * parameters.
 */
package com.garlania.data.simulation.shipping.policy;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.AShippingPolicyType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Pushes the product to the destinations in equal shares, without waiting for orders. */
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicyPushUniform extends AShippingPolicyType {

	/**
	 * Has no editor default and no initializer, so it starts at 0 until set.
	 */
	@Parameter(name = "Quantity", type = EditorType.DoubleEditor)
	private double quantity;

	@Parameter(name = "Period, days", type = EditorType.DoubleEditor, defaultNumericValue = 1)
	private double period = 1;

	@Override
	public boolean isPush() {
		return true;
	}
}
