/*
 * Turns a Tariff and a moved quantity into one tariff amount. The value is converted with the
 * scenario's unit converter, and the per-unit part uses the product's own conversion; the class
 * holds no state and cannot be instantiated.
 */
package com.garlania.data.simulation.path;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;

/** Computes the tariff due on a moved quantity. */
public final class TariffCalculator {

	private TariffCalculator() {
	}

	/**
	 * @param price     value of one product unit, in priceUnit
	 * @return the tariff in the tariff's cost unit: the ad valorem share of the value plus the
	 * specific rate per product unit of the tariff
	 */
	public static double getTariffRate(Tariff tariff, Product product, double quantity, double price, MeasurementUnit priceUnit,
			ScenarioUnitConverter unitConverter) {
		// Example: price 5, quantity 10, 20 percent ad valorem, specific rate 2 and no product
		// unit give value 50, ad valorem 10, units 10, and a result of 10 + 20 = 30.
		double value = unitConverter.convertUnits(price * quantity, priceUnit, tariff.getCostUnit());
		double adValorem = value * tariff.getAdValorem() / 100.0;
		double units = tariff.getProductUnit() == null ? quantity : quantity * product.convertToUnit(tariff.getProductUnit());
		return adValorem + tariff.getSpecificRate() * units;
	}
}
