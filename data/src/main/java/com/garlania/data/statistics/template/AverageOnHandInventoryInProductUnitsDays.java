/*
 * Template that divides available inventory items by shipped products. Because isIntegral is true,
 * both sources are summed up to the step, so the result is item-days per shipped product, measured
 * as Time.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Average days an item stays in inventory, from the available inventory in product units summed over the days divided by the shipped products.
 */
public class AverageOnHandInventoryInProductUnitsDays extends ATemplate {

	private static final String AVAILABLE_INVENTORY_ITEMS = "i18n-StatisticsNames_AvailableInventoryItems";
	private static final String FULFILLMENT_SHIPPED_PRODUCTS = "i18n-StatisticsNames_FulfillmentShippedProducts";

	public AverageOnHandInventoryInProductUnitsDays() {
		super("i18n-StatisticsNames_AverageOnHandInventoryInProductUnitsDays", ValueType.Time, true, AVAILABLE_INVENTORY_ITEMS, FULFILLMENT_SHIPPED_PRODUCTS);
	}

	/** The underlying values are summed over the time steps (levels become item-days). */
	@Override
	public boolean isIntegral() {
		return true;
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// For example, summed items of 300 with 60 shipped give 5. When shipments are absent or
		// zero, value gives 0 and ratio then returns NaN.
		return ratio(value(values, AVAILABLE_INVENTORY_ITEMS), value(values, FULFILLMENT_SHIPPED_PRODUCTS));
	}
}
