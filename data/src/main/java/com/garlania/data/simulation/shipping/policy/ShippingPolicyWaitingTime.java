/*
 * Shipping policy type with one parameter, the waiting time in days, default 1; the rest comes
 * from AShippingPolicyType.
 */
package com.garlania.data.simulation.shipping.policy;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.AShippingPolicyType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ships when a vehicle is full or the oldest order has waited the given time. */
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicyWaitingTime extends AShippingPolicyType {

	/**
	 * The field initializer equals the editor default, so a no-arg instance holds 1 day.
	 */
	@Parameter(name = "Waiting time, days", type = EditorType.DoubleEditor, defaultNumericValue = 1)
	private double waitingTime = 1;
}
