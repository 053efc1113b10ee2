/*
 * Template that divides on-hand inventory volume by shipped products. Because isIntegral is true,
 * both sources are summed up to the step, giving item-days per shipped item, measured as Time.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Average days an item stays in inventory: on-hand inventory volume summed over the days divided by the shipped products.
 */
public class AverageOnHandInventoryDays extends ATemplate {

	private static final String ON_HAND_INVENTORY_VOLUME = "i18n-StatisticsNames_OnHandInventoryVolume";
	private static final String FULFILLMENT_SHIPPED_PRODUCTS = "i18n-StatisticsNames_FulfillmentShippedProducts";

	public AverageOnHandInventoryDays() {
		super("i18n-StatisticsNames_AverageOnHandInventoryDays", ValueType.Time, true, ON_HAND_INVENTORY_VOLUME, FULFILLMENT_SHIPPED_PRODUCTS);
	}

	/** The underlying values are summed over the time steps (levels become item-days). */
	@Override
	public boolean isIntegral() {
		return true;
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// For example, a summed volume of 200 with 50 shipped gives 4. With nothing shipped yet,
		// ratio returns NaN, which Drawable shows as 0 unless NaN is requested.
		return ratio(value(values, ON_HAND_INVENTORY_VOLUME), value(values, FULFILLMENT_SHIPPED_PRODUCTS));
	}
}
