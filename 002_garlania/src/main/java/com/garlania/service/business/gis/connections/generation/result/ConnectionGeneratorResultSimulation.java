/*
 * Feeds a simulation model run's sourcing list into the base class generation, resolving facility
 * custom types first and keeping the default per-record mapping.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.service.business.CustomTypeManager;

public class ConnectionGeneratorResultSimulation extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultSimulation(ModelRun simulationRun, CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = simulationRun.getSdsList();
		resolveCustomTypes(sdsList);
	}

}
