/*
 * Template that passes through the available inventory item count at each step, as a product
 * quantity, without accumulation. An absent or NaN source gives 0 through value().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Available inventory in product units.
 */
public class AvailableInventoryCustom extends ATemplate {

	private static final String AVAILABLE_INVENTORY_ITEMS = "i18n-StatisticsNames_AvailableInventoryItems";

	public AvailableInventoryCustom() {
		super("i18n-StatisticsNames_AvailableInventoryCustom", ValueType.Products, false, AVAILABLE_INVENTORY_ITEMS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, AVAILABLE_INVENTORY_ITEMS);
	}
}
