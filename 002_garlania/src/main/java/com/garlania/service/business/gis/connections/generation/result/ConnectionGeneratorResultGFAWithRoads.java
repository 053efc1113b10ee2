/*
 * Generates connections from a GFA-with-roads run's sourcing list, resolving facility custom types
 * in the constructor. Unlike the plain GFA generator, every connection it builds is marked not
 * straight, without consulting the record's path data.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;

import org.jetbrains.annotations.Nullable;

public class ConnectionGeneratorResultGFAWithRoads extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultGFAWithRoads(GFAWithRoadsRun gfaWithRoadsRun,
			CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = gfaWithRoadsRun.getSDSList();
		resolveCustomTypes(sdsList);
	}

	@Override
	@Nullable
	protected Connection sdsToConnection(SourceDestinationSourcing sds) {
		// Neither missing nor straight path data changes the result, since straight is fixed to
		// false.
		return BasicConnection.builder() //
				.from(sds.getSourceWrapper()) //
				.to(sds.getDestinationWrapper()) //
				.product(sds.getProductWrapper()) //
				.period(sds.getPeriodWrapper()) //
				.vehicleType(sds.getVehicleTypeWrapper()) //
				.straight(false) //
				.build();
	}
}
