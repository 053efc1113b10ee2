/*
 * Charges a flat amount per vehicle trip only when the trip distance lies within an inclusive
 * band, and nothing otherwise. The inherited return cost calls vehicleFlowCost, so the way back
 * passes through the same range check.
 */
package com.garlania.data.simulation.path.calculator;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A fixed cost per trip for distances in [lower limit, upper limit]; longer or shorter trips cost nothing here. */
@Getter
@Setter
@NoArgsConstructor
public class TransportationCostCalculatorFixedDistanceRange extends ATransportationCostCalculator {

	/**
	 * Lower distance bound, inclusive; a lower bound above upperLimit makes every trip free.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.TRANSPORTATION_COST_CALCULATOR_FIXED_DISTANCE_BOUNDS_ERROR)
	@Parameter(name = "Lower limit", type = EditorType.DoubleEditor)
	private double lowerLimit;

	@ValidationField(rule = ValidationFieldRuleEnum.TRANSPORTATION_COST_CALCULATOR_FIXED_DISTANCE_BOUNDS_ERROR)
	@Parameter(name = "Upper limit", type = EditorType.DoubleEditor)
	private double upperLimit;

	@Parameter(name = "Cost", type = EditorType.DoubleEditor)
	private double cost;
	@Override
	public double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// Example: band 0 to 50 with cost 80: distance 30 gives 80 each way, and distance 60 gives
		// 0 each way.
		return inRange(distance, lowerLimit, upperLimit) ? cost : 0;
	}
}
