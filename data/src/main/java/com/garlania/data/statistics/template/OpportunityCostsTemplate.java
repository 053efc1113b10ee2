/*
 * Derives a money-typed statistic that values the dropped customer demand at the average revenue
 * per product customers received.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Revenue lost through dropped customer demand, valued at the mean revenue per delivered item.
 */
public class OpportunityCostsTemplate extends ATemplate {

	private static final String REVENUE_FROM_CUSTOMER = "i18n-StatisticsNames_RevenueFromCustomer";
	private static final String FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer";
	private static final String DEMAND_GENERATED_DROPPED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_DemandGeneratedDroppedProductsByCustomer";

	public OpportunityCostsTemplate() {
		super("i18n-StatisticsNames_OpportunityCosts", ValueType.Money, true, REVENUE_FROM_CUSTOMER, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER, DEMAND_GENERATED_DROPPED_PRODUCTS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Revenue over received products gives a price per item, which scales the dropped
		// products; e.g. revenue 1000 over 200 items is 5, times 30 dropped is 150.
		return value(values, DEMAND_GENERATED_DROPPED_PRODUCTS_BY_CUSTOMER) * ratio(value(values, REVENUE_FROM_CUSTOMER), value(values, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER));
	}
}
