/*
 * Shipping policy type for partly loaded vehicles that adds only a period in days; isPush and
 * isFTL stay false as AShippingPolicyType returns them.
 */
package com.garlania.data.simulation.shipping.policy;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.AShippingPolicyType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ships waiting orders once per period, in partly loaded vehicles. */
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicyLTLPeriodic extends AShippingPolicyType {

	/**
	 * Initialized to the parameter's default of 1, so a fresh instance already holds it.
	 */
	@Parameter(name = "Period, days", type = EditorType.DoubleEditor, defaultNumericValue = 1)
	private double period = 1;
}
