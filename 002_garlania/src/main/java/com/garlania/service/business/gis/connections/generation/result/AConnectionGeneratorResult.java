/*
 * Turns the source-destination sourcing records of an experiment result into map connections.
 * Subclass constructors fill sdsList and then call resolveCustomTypes, so the list and its custom
 * types are in place before getConnections runs. getConnections walks the list in order and checks
 * the termination condition before each record. It may fire the callback, and it passes each
 * record to sdsToConnection, keeping only non-null results. Subclasses override sdsToConnection to
 * change how straightness is set, or to return null.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;

/**
 * Generalized abstract class for the results derived from the
 * {@link SourceDestinationSourcing} objects.
 */
@RequiredArgsConstructor
abstract public class AConnectionGeneratorResult implements IConnectionGeneratorResult {

	/**
	 * Used by resolveCustomTypes for each source and destination facility, and open to subclasses
	 * that need to resolve further custom types.
	 */
	protected final CustomTypeManager customTypeManager;

	/**
	 * Stays null until a subclass constructor assigns it; a null or empty list makes
	 * getConnections return a new empty list.
	 */
	protected List<SourceDestinationSourcing> sdsList;

	@Override
	public List<Connection> getConnections(BooleanSupplier terminateCondition, GenerationCallBack callBack) {
		if (sdsList == null || sdsList.isEmpty()) {
			return new ArrayList<>();
		}

		var connections = new ArrayList<Connection>();

		var lastLog = System.currentTimeMillis();

		for (var sds : sdsList) {
			// Termination throws away the connections built so far, so the caller gets an empty
			// list and never a partial one.
			if (terminateCondition.getAsBoolean()) {
				return new ArrayList<>();
			}

			var now = System.currentTimeMillis();

			// The callback never fires on the first record, because lastLog starts at the current
			// time. With DELTA_TIME 2000 and a start at t=0, it fires on the first record reached
			// at or after 2000 ms, then again 2000 ms after that record's time.
			if (callBack != null && (now - lastLog) >= GenerationCallBack.DELTA_TIME) {
				callBack.execute();
				lastLog = now;
			}

			var connection = sdsToConnection(sds);
			if (connection != null) {
				connections.add(connection);
			}
		}

		return connections;
	}

	@Nullable
	protected Connection sdsToConnection(SourceDestinationSourcing sds) {
		// A record without path data counts as straight; otherwise its path data decides.
		return BasicConnection.builder() //
				.from(sds.getSourceWrapper()) //
				.to(sds.getDestinationWrapper()) //
				.product(sds.getProductWrapper()) //
				.period(sds.getPeriodWrapper()) //
				.vehicleType(sds.getVehicleTypeWrapper()) //
				.straight(sds.getPathDataWrapper() == null || sds.getPathDataWrapper().isStraight()) //
				.build();
	}

	// Resolves the custom types of the source and destination facilities in the given SDS list.
	protected void resolveCustomTypes(@NotNull List<SourceDestinationSourcing> sdsList) {
		// Thanks to distinct, a facility that is the source of one record and the destination of
		// another is resolved only once, and only objects carrying a customized type are passed
		// on.
		sdsList.stream()
				.flatMap(o -> Stream.of(o.getSource(), o.getDestination()))
				.distinct()
				.filter(o -> o instanceof IGenericReducedCustomizedObject)
				.forEach(o -> customTypeManager.resolveCustomType(
						((IGenericReducedCustomizedObject) o).getCustomType()));
	}

}
