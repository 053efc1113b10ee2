/*
 * Derives a percent-typed service level from products received on time and all products customer
 * demand generated, combined through ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Share of all demanded products delivered within the expected lead time.
 */
public class ServiceLevelELTByProductsTemplate extends ATemplate {

	private static final String FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME = "i18n-StatisticsNames_FulfillmentReceivedProductsOnTime";
	private static final String DEMAND_GENERATED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_DemandGeneratedProductsByCustomer";

	public ServiceLevelELTByProductsTemplate() {
		super("i18n-StatisticsNames_ELTServiceLevelProductsQ", ValueType.Percent, true, FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME, DEMAND_GENERATED_PRODUCTS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Products not yet delivered stay in the base, unlike
		// ServiceLevelAlphaTypeByProductsTemplate; e.g. 300 on time of 400 generated is 0.75.
		return ratio(value(values, FULFILLMENT_RECEIVED_PRODUCTS_ON_TIME), value(values, DEMAND_GENERATED_PRODUCTS_BY_CUSTOMER));
	}
}
