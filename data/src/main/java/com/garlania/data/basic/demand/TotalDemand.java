/*
 * Demand type with exactly one order per run: order 0 falls on previous, and every later index
 * returns null. The totals ignore the window and report the expected or the largest quantity of
 * that single order.
 */
package com.garlania.data.basic.demand;

import java.time.LocalDateTime;
import java.util.Random;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.distribution.DistributionValueGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The whole quantity a customer needs in each period of the demand, without order dates (used by
 * the optimization experiments): a single order at the start.
 */
@Getter
@Setter
@NoArgsConstructor
public class TotalDemand extends ADemandType {

	@Parameter(name = "i18n-Quantity", type = EditorType.StochasticDoubleEditor, valueType = ValueType.Products)
	private DistributionValueGenerator quantity;

	@Override
	public LocalDateTime getOrderDate(int index, LocalDateTime previous, Random random) {
		// Returning null from index 1 onward tells the caller that no further orders exist.
		return index == 0 ? previous : null;
	}

	@Override
	public double getOrderQuantity(int index, Random random) {
		return quantity == null ? 0 : quantity.getValue(random);
	}

	@Override
	public double getTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		// The window arguments are unused, so the whole quantity counts for any range queried.
		return expectedValue(quantity);
	}

	@Override
	public double getMaxTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		return maxValue(quantity);
	}
}
