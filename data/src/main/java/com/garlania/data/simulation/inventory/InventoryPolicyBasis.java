package com.garlania.data.simulation.inventory;

/** What the levels of an inventory policy are measured in. */
public enum InventoryPolicyBasis {
	/** product units */
	Quantity,
	/** days of supply, computed from the historic demand */
	DaysOfSupplyHistoric
}
