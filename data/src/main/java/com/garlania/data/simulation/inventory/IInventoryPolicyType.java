package com.garlania.data.simulation.inventory;

import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IFacility;

/** Custom type of an {@link InventoryPolicy}: the replenishment rule of one product at a facility. */
public interface IInventoryPolicyType {

	/** Binds the rule to the facility and product it manages in a run. */
	void init(Scenario scenario, IFacility<?> facility, Product product);
}
