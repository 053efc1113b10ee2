/*
 * Derives a percent-typed service level from two order counts, orders customers received on time
 * and all orders they received, combined through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the orders received by customers that arrived on time.
 */
public class ServiceLevelAlphaTypeByOrdersTemplate extends ATemplate {

	private static final String FULFILLMENT_RECEIVED_ORDERS_ON_TIME = "i18n-StatisticsNames_FulfillmentReceivedOrdersOnTime";
	private static final String FULFILLMENT_RECEIVED_ORDERS_BY_CUSTOMER = "i18n-StatisticsNames_FulfillmentReceivedOrdersByCustomer";

	public ServiceLevelAlphaTypeByOrdersTemplate() {
		super("i18n-StatisticsNames_AlphaServiceLevelOrders", ValueType.Percent, true, FULFILLMENT_RECEIVED_ORDERS_ON_TIME, FULFILLMENT_RECEIVED_ORDERS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// The base is received orders only, unlike ServiceLevelELTByOrdersTemplate; e.g. 45 on
		// time of 50 received is 0.9.
		return ratio(value(values, FULFILLMENT_RECEIVED_ORDERS_ON_TIME), value(values, FULFILLMENT_RECEIVED_ORDERS_BY_CUSTOMER));
	}
}
