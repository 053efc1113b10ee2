/*
 * An event type that applies a demand coefficient to one customer, chosen by name, in the running
 * simulation.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.model.ICustomer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Multiplies the demand of a customer by a coefficient. */
@Getter
@Setter
@NoArgsConstructor
public class DemandCoefficient implements IEventType {

	@Parameter(name = "Customer", type = EditorType.CustomerCombo)
	private String customer;

	/**
	 * The initializer and defaultNumericValue are both 1, so new instances and editor defaults
	 * agree; keep them equal if one changes.
	 */
	@Parameter(name = "Coefficient", type = EditorType.DoubleEditor, defaultNumericValue = 1)
	private double coefficient = 1;

	@Override
	public void action() {
		CustomerData data = EventObjects.byName(CustomerData.class, customer);
		// Looks up the scenario customer first and then its simulated counterpart. If either is
		// missing, the action does nothing.
		ICustomer sim = data == null ? null : ALX.getCustomer(data);
		if (sim != null) {
			sim.applyDemandCoefficient(coefficient);
		}
	}
}
