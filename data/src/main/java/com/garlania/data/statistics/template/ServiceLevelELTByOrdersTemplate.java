/*
 * Derives a percent-typed service level from orders received on time and all orders customer
 * demand generated, combined through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of all generated orders delivered within the expected lead time.
 */
public class ServiceLevelELTByOrdersTemplate extends ATemplate {

	private static final String FULFILLMENT_RECEIVED_ORDERS_ON_TIME = "i18n-StatisticsNames_FulfillmentReceivedOrdersOnTime";
	private static final String DEMAND_GENERATED_ORDERS_BY_CUSTOMER = "i18n-StatisticsNames_DemandGeneratedOrdersByCustomer";

	public ServiceLevelELTByOrdersTemplate() {
		super("i18n-StatisticsNames_ELTServiceLevelOrdersQ", ValueType.Percent, true, FULFILLMENT_RECEIVED_ORDERS_ON_TIME, DEMAND_GENERATED_ORDERS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Using generated rather than received orders as the base means undelivered orders also
		// count against it; e.g. 45 on time of 60 generated is 0.75.
		return ratio(value(values, FULFILLMENT_RECEIVED_ORDERS_ON_TIME), value(values, DEMAND_GENERATED_ORDERS_BY_CUSTOMER));
	}
}
