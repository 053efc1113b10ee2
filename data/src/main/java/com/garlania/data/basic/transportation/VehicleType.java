/*
 * Vehicle type entity with a capacity, a speed held as a distribution to sample, a route length
 * limit, the units of each and the products it may carry. The scenario constructor fills all three
 * units from the project defaults and sets the speed to DEFAULT_SPEED. getSpeed samples the
 * distribution and getExpectedSpeed takes its mean. canCarry combines the product list with a unit
 * check through the scenario's converter.
 */
package com.garlania.data.basic.transportation;

import com.garlania.data.distribution.Value;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MissingConversionException;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A kind of vehicle: its capacity (0 for unlimited), speed and the products it may carry (all when
 * none are listed).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class VehicleType extends ASimulationPersistable {

	/** Capacities below this count as unlimited. */
	private static final double NO_CAPACITY = 1.e-7;

	/** Speed of a new vehicle type, in its speed unit. */
	public static final double DEFAULT_SPEED = 60;

	/**
	 * Values below NO_CAPACITY (1e-7), including 0 and negative values, make isInfiniteCapacity
	 * true.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.INFINITE_CAPACITY_WITH_FTL_ERROR)
	private double capacity;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_VEHICLE_TYPE_CAPACITY_UNIT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private MeasurementUnit capacityUnit;

	/** speed in speedUnit; none makes travel times those of the paths */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private DistributionValueGenerator speed;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit speedUnit;

	/** longest route of a vehicle in maxRoutingDistanceUnit; 0 for no limit */
	private double maxRoutingDistance;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit maxRoutingDistanceUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToMany
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private List<AProduct> availableProducts = new ArrayList<>();

	/** A vehicle type of unlimited capacity at 60 speed units (km/h by default). */
	public VehicleType(Scenario scenario) {
		super(scenario);
		this.capacityUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultProductUnit);
		this.speedUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultSpeedUnit);
		this.maxRoutingDistanceUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultDistanceUnit);
		// A null speed set later makes getSpeed and getExpectedSpeed return 0.
		this.speed = new Value(DEFAULT_SPEED);
	}

	public boolean isInfiniteCapacity() {
		// E.g. a capacity of 0 or 5e-8 counts as unlimited, while 1e-7 and above count as limited.
		return capacity < NO_CAPACITY;
	}

	/** A sampled speed, in speedUnit; 0 without a speed. */
	public double getSpeed(Random random) {
		return speed == null ? 0 : speed.getValue(random);
	}

	/** The mean speed, in speedUnit; 0 without a speed. */
	public double getExpectedSpeed() {
		return speed == null ? 0 : speed.getExpectedValue();
	}

	/**
	 * Whether the vehicle may carry the product: it is among the available products (or none are
	 * listed) and its amounts can be converted into the capacity unit.
	 */
	public boolean canCarry(Product product) {
		// A null product is never carried, even when the product list is empty.
		if (product == null) {
			return false;
		}
		// A null or empty list allows every product. Otherwise some entry must contain the
		// product, where a group entry contains its members and null entries are skipped.
		if (availableProducts != null && !availableProducts.isEmpty()
				&& availableProducts.stream().noneMatch(p -> p != null && p.contains(product))) {
			return false;
		}
		// Without a scenario, a converter or a capacity unit, the unit check cannot be made and
		// the product is allowed.
		ScenarioUnitConverter converter = getScenario() == null ? null : getScenario().getUnitConverter();
		if (converter == null || capacityUnit == null) {
			return true;
		}
		try {
			// Only whether this throws matters; the coefficient itself is discarded. E.g. a
			// capacity in a weight unit with no conversion from the product's unit throws, so the
			// product is refused.
			converter.getUnitsConversionCoefficient(product, capacityUnit);
			return true;
		} catch (MissingConversionException e) {
			return false;
		}
	}

	/** The name, which the optimization result tables show as the flow's vehicle. */
	@Override
	public String toString() {
		return getName();
	}
}
