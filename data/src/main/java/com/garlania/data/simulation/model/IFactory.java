package com.garlania.data.simulation.model;

/** A site that also produces. */
public interface IFactory extends IDC {

	/** Stops or restarts production, e.g. on a production state change event. */
	void setProductionState(ProductionLineState state);
}
