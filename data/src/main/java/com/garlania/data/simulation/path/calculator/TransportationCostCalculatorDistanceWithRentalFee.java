/*
 * Charges each loaded trip a rental fee plus a distance cost, and the way back the distance cost
 * only. A round trip therefore pays the fee once.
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

/** A vehicle rental fee per trip plus a cost per distance unit driven. */
@Getter
@Setter
@NoArgsConstructor
public class TransportationCostCalculatorDistanceWithRentalFee extends ATransportationCostCalculator {

	@Parameter(name = "Cost per distance unit", type = EditorType.DoubleEditor)
	private double kmCost;

	@Parameter(name = "Rental fee", type = EditorType.DoubleEditor)
	private double rentalFee;
	@Override
	public double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// Example: rentalFee 50, kmCost 1.5 and distance 100 give 50 + 150 = 200 outbound.
		return rentalFee + kmCost * distance;
	}

	/** the empty return pays the distance only; the rental fee is paid once per trip */
	@Override
	public double vehicleReturnFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		// With the same numbers the way back costs 150, so the round trip totals 350.
		return kmCost * distance;
	}
}
