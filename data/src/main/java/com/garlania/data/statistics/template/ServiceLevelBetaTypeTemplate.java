/*
 * Derives a percent-typed fill rate by passing products customers received and products their
 * demand generated to ratio().
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Fill rate: share of the demanded products that customers received.
 */
public class ServiceLevelBetaTypeTemplate extends ATemplate {

	private static final String FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer";
	private static final String DEMAND_GENERATED_PRODUCTS_BY_CUSTOMER = "i18n-StatisticsNames_DemandGeneratedProductsByCustomer";

	public ServiceLevelBetaTypeTemplate() {
		super("i18n-StatisticsNames_BetaServiceLevelMoney", ValueType.Percent, true, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER, DEMAND_GENERATED_PRODUCTS_BY_CUSTOMER);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Timeliness plays no part here, unlike the alpha and ELT templates; e.g. 950 received of
		// 1000 demanded is 0.95.
		return ratio(value(values, FULFILLMENT_RECEIVED_PRODUCTS_BY_CUSTOMER), value(values, DEMAND_GENERATED_PRODUCTS_BY_CUSTOMER));
	}
}
