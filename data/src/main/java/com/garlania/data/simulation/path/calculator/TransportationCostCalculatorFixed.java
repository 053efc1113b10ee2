/*
 * Charges a flat amount for every vehicle trip, whatever the distance or load. Because the return
 * cost is inherited, the way back is charged the same amount again.
 */
package com.garlania.data.simulation.path.calculator;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A fixed cost per vehicle trip. */
@Getter
@Setter
@NoArgsConstructor
public class TransportationCostCalculatorFixed extends ATransportationCostCalculator {

	@Parameter(name = "Cost", type = EditorType.DoubleEditor)
	private double cost;
	@Override
	public double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// Example: cost 80 gives 80 outbound and another 80 back.
		return cost;
	}
}
