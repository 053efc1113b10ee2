package com.garlania.data.simulation.path;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.distribution.Value;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;
import com.garlania.data.simulation.model.IFacility;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A transportation path between locations for one vehicle type; its cost rule is the custom type
 * ({@link ITransportationCostCalculator}). A positive distance overrides the map distance.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class PathData extends ASimulationCustomizedPersistable<ITransportationCostCalculator> {

	@ManyToOne
	private ALocation from;

	@ManyToOne
	private ALocation to;

	@ValidationField(rule = ValidationFieldRuleEnum.PATH_TRANSPORTATION_POLICY_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PATHS_FTL_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PATH_DATA_AND_FACILITY_GATES_VEHICLE_TYPE_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PATH_LTL_VEHICLE_TYPE_VALIDATION_NO, experimentType = ExperimentType.NETWORK_OPTIMIZATION)
	@ManyToOne
	private VehicleType vehicleType;

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PATH_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ManyToOne
	private ATimePeriod timePeriod;

	/** true to use the straight line instead of roads */
	private boolean straight;

	/** fixed distance in distanceUnit; 0 to take it from the map */
	private double distance;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit distanceUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.TRANSPORT_OPTIMIZATION_COST_CALCULATOR_VALIDATION, experimentType = {ExperimentType.VEHICLE_ROUTING_PROBLEM, ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM}, overriddenPropertyName = "customType")
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PATH_AMOUNT_UNIT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION, overriddenPropertyName = "customType")
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	/**
	 * travel time in timeUnit; none or 0 (what a new path starts with) to take it from the distance
	 * and the vehicle speed
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private DistributionValueGenerator transportationTimeGenerator;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	@Enumerated(EnumType.STRING)
	private TransportationPolicy transportationPolicy = TransportationPolicy.LTL;

	/** least load, in vehicle capacity units, a vehicle leaves with */
	@ValidationField(rule = ValidationFieldRuleEnum.PATHS_MIN_LOAD_VALIDATION)
	private double minLoad;

	/** true to gather orders for aggregationPeriod before shipping */
	private boolean aggregateOrders;

	/** order aggregation period, in timeUnit */
	@ValidationField(rule = ValidationFieldRuleEnum.PATHS_PERIOD_VALIDATION)
	private double aggregationPeriod = 1;

	/**
	 * A path over all periods whose travel time is 0, i.e. taken from the distance and the vehicle
	 * speed.
	 */
	public PathData(Scenario scenario) {
		super(scenario);
		if (scenario != null) {
			this.timePeriod = scenario.getAllPeriodsGroup();
		}
		this.distanceUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultDistanceUnit);
		this.costUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultCurrencyUnit);
		this.timeUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultTimeUnit);
		this.transportationTimeGenerator = new Value(0);
	}

	/**
	 * @return true when the path is valid in the period (a path without period always is)
	 */
	public boolean isAppliable(TimePeriod period) {
		return timePeriod == null || timePeriod.contains(period);
	}

	/**
	 * @return true when the path can be built between the locations: straight, with a fixed
	 * distance, or with a road route known to the provider (none is needed between two locations
	 * at the same place)
	 */
	public boolean isAppliable(Location from, Location to, IRouteProvider routeProvider) {
		if (straight || distance > 0 || from.equals(to)
				|| from.getLatitude() == to.getLatitude() && from.getLongitude() == to.getLongitude()) {
			return true;
		}
		return routeProvider.getRealDistance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()) > 0;
	}

	/**
	 * @return true when the distance between the facilities is not a guess: straight line, fixed
	 * distance or a known road route
	 */
	public boolean realDistance(IRouteProvider routeProvider, ISourceData from, IDestinationData to) {
		return isAppliable(from.getLocation(), to.getLocation(), routeProvider);
	}

	/**
	 * @return the travel distance between the facilities in km
	 */
	public double calculateExpectedTravelDistanceKM(IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		if (distance > 0) {
			return getScenario().getUnitConverter().convertToKM(distance, distanceUnit);
		}
		Location l1 = from.getLocation();
		Location l2 = to.getLocation();
		// the route provider measures in metres
		return routeProvider.getDistance(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude(), straight) / 1000;
	}

	/**
	 * @return the travel distance between the facilities in the given unit
	 */
	public double calculateExpectedTravelDistance(IRouteProvider routeProvider, IFacilityData from, IFacilityData to, MeasurementUnit unit) {
		if (distance > 0) {
			return getScenario().getUnitConverter().convertUnits(distance, distanceUnit, unit);
		}
		return getScenario().getUnitConverter().convertFromKM(calculateExpectedTravelDistanceKM(routeProvider, from, to), unit);
	}

	/**
	 * @return the expected travel time in days; with none or 0 the distance over the vehicle speed
	 * (0 without vehicle type or speed)
	 */
	public double calculateExpectedTravelTimeDays(IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		if (transportationTimeGenerator == null || transportationTimeGenerator.getExpectedValue() == 0) {
			double speed = vehicleType == null ? 0 : vehicleType.getExpectedSpeed();
			return speed <= 0 ? 0 : calculateExpectedTravelDistanceKM(routeProvider, from, to)
					/ getScenario().getUnitConverter().convertToKMH(speed, vehicleType.getSpeedUnit()) / 24;
		}
		return getScenario().getUnitConverter().convertToDays(transportationTimeGenerator.getExpectedValue(), timeUnit);
	}

	private double distanceInPathUnit(IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		return calculateExpectedTravelDistance(routeProvider, from, to, distanceUnit);
	}

	private ITransportationCostCalculator calculator() {
		return getCustomTypeInstance();
	}

	/** @return cost of carrying the quantity of the product, in costUnit */
	public double calculateFlowExpectedCost(Product product, double quantity, IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		return calculator().flowCost(product, quantity, distanceInPathUnit(routeProvider, from, to), vehicleType, from, to);
	}

	/** @return CO2 of carrying the quantity of the product */
	public double calculateFlowExpectedCO2(Product product, double quantity, IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		return calculator().flowCO2Emissions(product, quantity, distanceInPathUnit(routeProvider, from, to), vehicleType, from, to);
	}

	/** @return cost of the vehicles of the trip, in costUnit */
	public double calculateVehicleFlowExpectedCost(double quantity, IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		return calculator().vehicleFlowCost(quantity, distanceInPathUnit(routeProvider, from, to), vehicleType, from, to);
	}

	/** @return CO2 of the vehicles of the trip */
	public double calculateVehicleFlowExpectedCO2(double quantity, IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		return calculator().vehicleFlowCO2Emissions(quantity, distanceInPathUnit(routeProvider, from, to), vehicleType, from, to);
	}

	/**
	 * @param distanceMeters map distance between the facilities in metres (as the route provider
	 *        gives it), used when no fixed distance is set
	 * @return cost of carrying one unit of the product between the simulated facilities, in costUnit
	 */
	public double calculateUnitFlowCost(Product product, IFacility<?> from, IFacility<?> to, double distanceMeters) {
		double d = distance > 0 ? distance : getScenario().getUnitConverter().convertFromKM(distanceMeters / 1000, distanceUnit);
		return calculator().flowCost(product, 1, d, vehicleType, from.getData(), to.getData());
	}

	@Override
	public Class<ITransportationCostCalculator> getSingleCustomTypeClass() {
		return ITransportationCostCalculator.class;
	}
}
