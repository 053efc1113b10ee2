/*
 * Gives every listed source an equal fraction of each order.
 */
package com.garlania.data.simulation.sourcing.multiple;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import lombok.NoArgsConstructor;

/** Splits every order evenly among all sources. */
@NoArgsConstructor
public class SourcingTypeMultipleUniformSplit extends ASourcingType {

	/** @return the same share for every source, 0 for a source outside the list */
	public double getShare(ISourceSim<?> source) {
		// With four sources each share is 0.25. An empty list contains nothing, so the division
		// never runs with a zero size.
		return getSources().contains(source) ? 1.0 / getSources().size() : 0;
	}
}
