/*
 * Limits a single-sourcing order to the source closest to the destination.
 */
package com.garlania.data.simulation.sourcing.single;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import java.util.List;

import lombok.NoArgsConstructor;

/** Orders from the source nearest to the destination only. */
@NoArgsConstructor
public class SourcingTypeSingleClosest extends ASourcingType {

	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		// bestBy gets each source's distance through distanceKm and narrows the list to the
		// winner.
		return bestBy(this::distanceKm);
	}
}
