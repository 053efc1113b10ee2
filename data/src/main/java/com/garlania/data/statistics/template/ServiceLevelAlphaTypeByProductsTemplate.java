/*
 * Derives a percent-typed service level from two product counts, products customers received on
 * time and all products they received, combined through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of the products received by customers that arrived on time.
 */
public class ServiceLevelAlphaTypeByProductsTemplate extends ATemplate {

	private static final String FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME = "i18n-StatisticsNames_FulfillmentReceivedProductsOnTime";
	private static final String FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer";

	public ServiceLevelAlphaTypeByProductsTemplate() {
		super("i18n-StatisticsNames_AlphaServiceLevelProducts", ValueType.Percent, true, FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// The base is received products only, so dropped or open demand does not lower it; e.g.
		// 180 on time of 200 is 0.9.
		return ratio(value(values, FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME), value(values, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER));
	}
}
