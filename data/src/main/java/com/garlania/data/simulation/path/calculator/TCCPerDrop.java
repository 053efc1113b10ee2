/*
 * Charges a fixed amount for each loaded vehicle trip, independent of distance and quantity, and
 * nothing for the empty way back.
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

/** A cost per delivery stop. */
@Getter
@Setter
@NoArgsConstructor
public class TCCPerDrop extends ATransportationCostCalculator {

	@Parameter(name = "Cost per drop", type = EditorType.DoubleEditor)
	private double costPerDrop;
	@Override
	public double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// Example: costPerDrop 25 gives 25 for every trip, whether it covers 5 or 500 distance
		// units.
		return costPerDrop;
	}

	/** no drop on the way back */
	@Override
	public double vehicleReturnFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// Overrides the base delegation, which would otherwise charge costPerDrop a second time.
		return 0;
	}
}
