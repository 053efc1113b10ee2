/*
 * Splits each order across sources in proportion to each source's own ratio entry, leaving out
 * sources whose ratio is zero or negative.
 */
package com.garlania.data.simulation.sourcing.multiple;

import com.garlania.data.simulation.model.ISourceSim;

import java.util.List;

import lombok.NoArgsConstructor;

/** Splits every order among the sources by the ratio of each source's entry. */
@NoArgsConstructor
public class SourcingTypeMultipleSplitRatio extends AbstractSourcingTypeMultipleParametrized {

	/** @return the sources with a positive ratio */
	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		return getSources().stream().filter(s -> getNumber(s) > 0).toList();
	}

	/** @return the source's part of an order: its ratio over the sum of the available ratios */
	public double getShare(ISourceSim<?> source) {
		// The total covers only the available sources. With ratios 3, 1 and 0, the total is 4, and
		// the shares are 0.75, 0.25 and 0.
		double total = getAvailableSources().stream().mapToDouble(this::getNumber).sum();
		// A non-positive ratio is clamped to 0. When no source has a positive ratio, every share
		// is 0 instead of a division by zero.
		return total > 0 ? Math.max(0, getNumber(source)) / total : 0;
	}
}
