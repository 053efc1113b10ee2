/*
 * Derives a product-count statistic from the produced products, returning the single looked-up
 * value unchanged under its own name.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * Produced products in product units.
 */
public class ProducedCustom extends ATemplate {

	private static final String PRODUCED_PRODUCTS = "i18n-StatisticsNames_ProducedProducts";

	public ProducedCustom() {
		super("i18n-StatisticsNames_ProducedCustom", ValueType.Products, true, PRODUCED_PRODUCTS);
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		// Only the name and value type differ from the source; no conversion is applied.
		return value(values, PRODUCED_PRODUCTS);
	}
}
