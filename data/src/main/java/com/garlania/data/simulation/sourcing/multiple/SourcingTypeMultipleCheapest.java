/*
 * Multiple sourcing type that ranks every source by unitCost, cheapest first, with unreachable
 * sources last.
 */
package com.garlania.data.simulation.sourcing.multiple;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import java.util.List;

import lombok.NoArgsConstructor;

/** Orders from all sources, lowest transportation cost per unit first. */
@NoArgsConstructor
public class SourcingTypeMultipleCheapest extends ASourcingType {

	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		// Recomputes the ranking on every call.
		return sortedBy(this::unitCost);
	}
}
