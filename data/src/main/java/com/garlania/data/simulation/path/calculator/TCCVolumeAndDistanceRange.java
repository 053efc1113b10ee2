/*
 * Splits a path's cost in two: flowCost charges costPerUnit for each carried unit, counted in the
 * product unit, but only while that count lies in the inclusive range, and vehicleFlowCost charges
 * kmCost per distance unit, which the inherited return-trip cost repeats.
 */
package com.garlania.data.simulation.path.calculator;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A cost per carried product unit for quantities in [lower limit, upper limit], plus a cost per distance unit driven. */
@Getter
@Setter
@NoArgsConstructor
public class TCCVolumeAndDistanceRange extends ATransportationCostCalculator {

	@ValidationField(rule = ValidationFieldRuleEnum.TRANSPORTATION_COST_CALCULATOR_MIXED_DISTANCE_BOUNDS_ERROR)
	@Parameter(name = "Lower limit", type = EditorType.DoubleEditor)
	private double lowerLimit;

	@ValidationField(rule = ValidationFieldRuleEnum.TRANSPORTATION_COST_CALCULATOR_MIXED_DISTANCE_BOUNDS_ERROR)
	@Parameter(name = "Upper limit", type = EditorType.DoubleEditor)
	private double upperLimit;

	@Parameter(name = "Cost per unit", type = EditorType.DoubleEditor)
	private double costPerUnit;

	/** The product unit the cost per unit refers to. */
	@Parameter(name = "Product unit", type = EditorType.MeasurementUnitVolumeEditor)
	private MeasurementUnit unit;

	@Parameter(name = "Cost per distance unit", type = EditorType.DoubleEditor)
	private double kmCost;
	@Override
	public double flowCost(Product product, double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// Without a product or unit the quantity stays as given, and the limits then test that raw
		// quantity.
		double units = inUnit(product, quantity, unit);
		// Outside the range the flow costs 0, not a capped amount: with limits 10 and 50 and cost
		// 2, 20 units cost 40 but 60 units cost 0.
		return inRange(units, lowerLimit, upperLimit) ? costPerUnit * units : 0;
	}

	@Override
	public double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// PathData passes the distance in the path's distance unit, so 120 at a cost of 0.5 gives
		// 60.
		return kmCost * distance;
	}
}
