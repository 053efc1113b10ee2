/*
 * Generates connections from a GFA run's sourcing list, resolving facility custom types in the
 * constructor. Every connection it builds is marked straight, whatever path data the record holds.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;

import org.jetbrains.annotations.Nullable;

public class ConnectionGeneratorResultGFA extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultGFA(GFARun gfarun, CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = gfarun.getSDSList();
		resolveCustomTypes(sdsList);
	}

	@Override
	@Nullable
	protected Connection sdsToConnection(SourceDestinationSourcing sds) {
		// Path data is never consulted here, so a record whose path data is not straight still
		// yields a straight connection.
		return BasicConnection.builder() //
				.from(sds.getSourceWrapper()) //
				.to(sds.getDestinationWrapper()) //
				.product(sds.getProductWrapper()) //
				.period(sds.getPeriodWrapper()) //
				.vehicleType(sds.getVehicleTypeWrapper()) //
				.straight(true) //
				.build();
	}

}
