/*
 * Cost and emission rule called by PathData. Each call gets the distance already converted to the
 * path's distance unit, the path's vehicle type and the scenario data of both ends. The
 * quantity-based methods take the product, while the vehicle methods depend only on the load.
 */
package com.garlania.data.simulation.path;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;

/**
 * Custom type of a {@link PathData}: the transportation cost and CO2 of a flow. Distances are in
 * the path's distance unit, costs in its cost unit.
 */
public interface ITransportationCostCalculator {

	/** cost depending on the carried quantity of the product */
	double flowCost(Product product, double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to);

	/** cost of the vehicles carrying the quantity */
	double vehicleFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to);

	/** cost of the vehicles driving back empty */
	double vehicleReturnFlowCost(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to);

	/**
	 * CO2 emissions of carrying the quantity of the product over the distance.
	 */
	double flowCO2Emissions(Product product, double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to);

	/**
	 * CO2 emissions of the vehicles carrying the quantity; the product is not passed.
	 */
	double vehicleFlowCO2Emissions(double quantity, double distance, VehicleType vehicleType, IFacilityData from, IFacilityData to);
}
