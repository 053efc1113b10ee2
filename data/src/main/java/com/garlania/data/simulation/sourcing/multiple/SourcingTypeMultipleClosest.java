/*
 * Multiple sourcing type that ranks every source by great-circle distance to the destination,
 * nearest first.
 */
package com.garlania.data.simulation.sourcing.multiple;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import java.util.List;

import lombok.NoArgsConstructor;

/** Orders from all sources, nearest first. */
@NoArgsConstructor
public class SourcingTypeMultipleClosest extends ASourcingType {

	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		// Ties keep the order of the sourcing data.
		return sortedBy(this::distanceKm);
	}
}
