/*
 * Charges costPerUnit for each carried product unit and each distance unit, with no range on
 * either; vehicle costs and CO2 come from the base calculator.
 */
package com.garlania.data.simulation.path.calculator;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A cost per carried product unit and distance unit. */
@Getter
@Setter
@NoArgsConstructor
public class TransportationCostCalculatorVolumeDistance extends ATransportationCostCalculator {

	@Parameter(name = "Cost per unit and distance unit", type = EditorType.DoubleEditor)
	private double costPerUnit;

	/** The product unit the cost per unit refers to. */
	@Parameter(name = "Product unit", type = EditorType.MeasurementUnitVolumeEditor)
	private MeasurementUnit unit;

	@Override
	public double flowCost(Product product, double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// The distance is in the unit the caller passes, which for PathData is the path's distance
		// unit; a cost of 0.02 on 50 units over 300 gives 300.
		return costPerUnit * inUnit(product, quantity, unit) * distance;
	}
}
