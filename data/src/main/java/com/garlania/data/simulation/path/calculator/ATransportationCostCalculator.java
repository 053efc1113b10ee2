package com.garlania.data.simulation.path.calculator;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.path.ITransportationCostCalculator;

import lombok.Getter;
import lombok.Setter;

/**
 * Common part of the calculators: no quantity cost and no vehicle cost unless overridden, the
 * return trip costs as much as the vehicle trip, and vehicles emit CO2 per distance unit.
 */
@Getter
@Setter
public abstract class ATransportationCostCalculator implements ITransportationCostCalculator {

	@Parameter(name = "CO2 per distance unit", type = EditorType.DoubleEditor)
	private double co2PerDistance;

	@Override
	public double flowCost(Product product, double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		return 0;
	}

	@Override
	public double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		return 0;
	}

	@Override
	public double vehicleReturnFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		return vehicleFlowCost(quantity, distance, vehicleType, from, to);
	}

	@Override
	public double flowCO2Emissions(Product product, double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		return 0;
	}

	@Override
	public double vehicleFlowCO2Emissions(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to) {
		return co2PerDistance * distance;
	}

	/** true when the value lies in [lower, upper] */
	protected static boolean inRange(double value, double lower, double upper) {
		return value >= lower && value <= upper;
	}

	/** the quantity of the product, given in the product's own unit, in unit; as given without a product or unit */
	protected static double inUnit(Product product, double quantity, MeasurementUnit unit) {
		return product == null || unit == null ? quantity : quantity * product.convertToUnit(unit);
	}
}
