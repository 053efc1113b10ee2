/*
 * Same formula as AvailableInventoryCustom, but isIntegral makes the source summed over the steps
 * up to each time, and the template is marked accumulative. For example, levels 4, 6 and 5 on
 * steps 0 to 2 give 15 at step 2.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Available inventory summed over the days (item-days), in product units.
 */
public class AvailableInventoryIntegralCustom extends ATemplate {

	private static final String AVAILABLE_INVENTORY_ITEMS = "i18n-StatisticsNames_AvailableInventoryItems";

	public AvailableInventoryIntegralCustom() {
		super("i18n-StatisticsNames_AvailableInventoryIntegralCustom", ValueType.Products, true, AVAILABLE_INVENTORY_ITEMS);
	}

	/** The underlying values are summed over the time steps (levels become item-days). */
	@Override
	public boolean isIntegral() {
		return true;
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, AVAILABLE_INVENTORY_ITEMS);
	}
}
