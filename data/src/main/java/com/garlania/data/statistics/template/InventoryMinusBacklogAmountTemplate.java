/*
 * Derives a product-count statistic as available inventory items minus the products still delayed
 * for customers, both looked up by name.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Available inventory minus the products of delayed customer orders.
 */
public class InventoryMinusBacklogAmountTemplate extends ATemplate {

	private static final String AVAILABLE_INVENTORY_ITEMS = "i18n-StatisticsNames_AvailableInventoryItems";
	private static final String CUSTOMER_DELAYED_PRODUCTS = "i18n-StatisticsNames_CustomerDelayedProducts";

	public InventoryMinusBacklogAmountTemplate() {
		super("i18n-StatisticsNames_InventoryMinusBacklog", ValueType.Products, false, AVAILABLE_INVENTORY_ITEMS, CUSTOMER_DELAYED_PRODUCTS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// E.g. 120 items on hand against 150 delayed products give -30, a backlog larger than
		// stock.
		return value(values, AVAILABLE_INVENTORY_ITEMS) - value(values, CUSTOMER_DELAYED_PRODUCTS);
	}
}
