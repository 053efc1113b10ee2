/*
 * A base inventory rule that stores the scenario, facility and product given to init for
 * subclasses to read.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IFacility;

import lombok.Getter;

/** Keeps the facility and product a policy rule was bound to by {@link #init}. */
@Getter
public abstract class AInventoryPolicyType implements IInventoryPolicyType {

	/**
	 * These fields are excluded from Java serialization, so a deserialized rule needs init again.
	 * Before init the getters return null.
	 */
	private transient Scenario scenario;
	private transient IFacility<?> facility;
	private transient Product product;

	@Override
	public void init(Scenario scenario, IFacility<?> facility, Product product) {
		this.scenario = scenario;
		this.facility = facility;
		this.product = product;
	}
}
