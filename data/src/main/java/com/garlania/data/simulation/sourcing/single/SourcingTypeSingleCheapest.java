/*
 * Limits a single-sourcing order to the source with the lowest per-unit transportation cost.
 */
package com.garlania.data.simulation.sourcing.single;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import java.util.List;

import lombok.NoArgsConstructor;

/** Orders from the source with the lowest transportation cost per unit only. */
@NoArgsConstructor
public class SourcingTypeSingleCheapest extends ASourcingType {

	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		// bestBy gets the cost of each source through unitCost and narrows the list to the winner.
		return bestBy(this::unitCost);
	}
}
