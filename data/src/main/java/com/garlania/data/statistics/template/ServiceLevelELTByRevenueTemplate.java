/*
 * Derives a percent-typed service level from product counts alone: on-time received products over
 * received plus dropped products, through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the potential revenue (delivered plus dropped demand) earned by on-time deliveries, at the mean revenue per item.
 */
public class ServiceLevelELTByRevenueTemplate extends ATemplate {

	private static final String FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME = "i18n-StatisticsNames_FulfillmentReceivedProductsOnTime";
	private static final String FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer";
	private static final String DEMAND_GENERATED_DROPPED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_DemandGeneratedDroppedProductsByCustomer";

	public ServiceLevelELTByRevenueTemplate() {
		super("i18n-StatisticsNames_ELTServiceLevelByRevenue", ValueType.Percent, true, FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER, DEMAND_GENERATED_DROPPED_PRODUCTS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// The mean revenue per item would multiply both sides of the fraction and cancels, so no
		// revenue value is read; e.g. 80 on time, 90 received and 10 dropped give 0.8.
		return ratio(value(values, FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME), value(values, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER) + value(values, DEMAND_GENERATED_DROPPED_PRODUCTS_BY_CUSTOMER));
	}
}
