/*
 * Derives a money-typed statistic dividing total costs by the product items customers received,
 * through ratio() on the two looked-up values.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Total costs per product item received by customers.
 */
public class CostPerProductTemplate extends ATemplate {

	private static final String TOTAL_COSTS = "i18n-StatisticsNames_TotalCosts";
	private static final String FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer";

	public CostPerProductTemplate() {
		super("i18n-StatisticsNames_CostPerProduct", ValueType.Money, true, TOTAL_COSTS, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Counts items, not orders as CostPerOrderTemplate does; e.g. 5000 over 1000 items is 5
		// per item.
		return ratio(value(values, TOTAL_COSTS), value(values, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER));
	}
}
