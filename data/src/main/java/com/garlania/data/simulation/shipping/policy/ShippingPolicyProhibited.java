/*
 * Shipping policy type that overrides isAvailable to refuse every day and time, so even an
 * uncancelled policy with open hours allows no departure.
 */
package com.garlania.data.simulation.shipping.policy;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.AShippingPolicyType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Forbids shipping: no shipment leaves under this policy. */
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicyProhibited extends AShippingPolicyType {

	/** a prohibited policy never allows a departure */
	@Override
	public boolean isAvailable(java.time.DayOfWeek day, java.time.LocalTime time) {
		// Ignores days, hours and cancellation alike.
		return false;
	}
}
