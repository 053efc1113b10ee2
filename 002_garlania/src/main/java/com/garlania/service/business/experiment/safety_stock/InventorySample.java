/*
 * Immutable sample with Lombok getters, toString and an all-fields constructor.
 */
package com.garlania.service.business.experiment.safety_stock;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One drop of a site's inventory level: the ordered quantity that caused it, the level reached and
 * the index of the sample. Samples sort by the level reached, lowest first, then by order size.
 */
@Getter
@AllArgsConstructor
@ToString
public class InventorySample implements Comparable<InventorySample> {
	private final double orderSize;
	private final double inventory;
	private final int index;

	@Override
	public int compareTo(InventorySample o) {
		int result = Double.compare(inventory, o.inventory);
		// The index takes no part: samples (order 3, level 2) and (order 5, level 2) sort with
		// order 3 first, and equal level and order compare as 0 whatever the index.
		return result != 0 ? result : Double.compare(orderSize, o.orderSize);
	}
}
