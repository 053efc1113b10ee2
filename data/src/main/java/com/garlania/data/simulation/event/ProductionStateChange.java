/*
 * An event type that sets the production line state of one factory chosen by name.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.ProductionLineState;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Stops or restarts the production of a factory. */
@Getter
@Setter
@NoArgsConstructor
public class ProductionStateChange implements IEventType {

	@Parameter(name = "Factory", type = EditorType.FactoryCombo)
	private String factory;

	/**
	 * Defaults to WORKING, so a new event restarts production unless changed.
	 */
	@Parameter(name = "State", type = EditorType.ProductionStateCombo)
	private ProductionLineState state = ProductionLineState.WORKING;

	@Override
	public void action() {
		IFacility<?> sim = EventObjects.facility(factory);
		// Unknown names and facilities that are not factories in the run are skipped without
		// error.
		if (sim instanceof IFactory f) {
			f.setProductionState(state);
		}
	}
}
