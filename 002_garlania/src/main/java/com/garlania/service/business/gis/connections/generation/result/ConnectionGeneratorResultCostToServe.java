/*
 * Generates connections from a cost-to-serve result's sourcing list, with facility custom types
 * resolved in the constructor before any generation runs. A connection is marked straight when its
 * record has no path data or its path data reports straight, and not straight otherwise.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;

import org.jetbrains.annotations.Nullable;

public class ConnectionGeneratorResultCostToServe extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultCostToServe(CostToServeResult costToServeResult,
			CustomTypeManager customTypeManager) {
		super(customTypeManager);
		// Must be assigned before resolveCustomTypes, which reads this list.
		this.sdsList = costToServeResult.getSdsList();
		resolveCustomTypes(sdsList);
	}

	@Override
	@Nullable
	protected Connection sdsToConnection(SourceDestinationSourcing sds) {
		return BasicConnection.builder() //
				.from(sds.getSourceWrapper()) //
				.to(sds.getDestinationWrapper()) //
				.product(sds.getProductWrapper()) //
				.period(sds.getPeriodWrapper()) //
				.vehicleType(sds.getVehicleTypeWrapper()) //
				.straight(sds.getPathDataWrapper() == null || sds.getPathDataWrapper().isStraight()) //
				.build();
	}

}
