/*
 * Limits a single-sourcing order to whichever source comes first in the configured list.
 */
package com.garlania.data.simulation.sourcing.single;

import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;

import java.util.List;

import lombok.NoArgsConstructor;

/** Orders from the first source of the list only. */
@NoArgsConstructor
public class SourcingTypeSingleFirst extends ASourcingType {

	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		// An empty list gives an empty result, because get(0) would throw
		// IndexOutOfBoundsException.
		return getSources().isEmpty() ? List.of() : List.of(getSources().get(0));
	}
}
