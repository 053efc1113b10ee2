/*
 * Picks the sources for a multiple-sourcing order by ranking every source on its on-hand inventory
 * of the product.
 */
package com.garlania.data.simulation.sourcing.multiple;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import java.util.List;

import lombok.NoArgsConstructor;

/** Orders from all sources, largest on-hand inventory of the product first. */
@NoArgsConstructor
public class SourcingTypeMultipleMostInventory extends ASourcingType {

	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		// The key is the negated inventory, so a source holding 40 units gets -40 and sorts ahead
		// of one holding 10.
		return sortedBy(s -> -inventory(s));
	}
}
