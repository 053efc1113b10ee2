/*
 * A persisted own-fleet row that links a site and a vehicle type to a vehicle count and a
 * per-vehicle holding cost, each with its unit. By the field meanings, a cost of 50 per day with 3
 * vehicles comes to 150 per day. The count is a double checked by validation to hold a whole
 * number.
 */
package com.garlania.data.simulation.fleet;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The own fleet of a site: how many vehicles of a type it has and what keeping one costs; a site
 * with a restriction ships with its own vehicles.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class VehicleRestriction extends ASimulationPersistable {

	/**
	 * Typed by interface and mapped to AFacilityData.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData site;

	/**
	 * The vehicle type that the count and cost apply to.
	 */
	@ManyToOne
	private VehicleType vehicleType;

	/** number of vehicles; 0 or less for no limit */
	@ValidationField(rule = ValidationFieldRuleEnum.INTEGER_VALUE_ONLY_VALIDATION)
	private double amount;

	/** cost of keeping one vehicle per timeUnit, in costUnit */
	private double cost;

	/**
	 * Money unit of cost; validation allows it to be empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	/**
	 * Time unit that cost is given per; validation allows it to be empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	/**
	 * Creates the row inside a scenario with a zero count, which by the field rule means no limit.
	 */
	public VehicleRestriction(Scenario scenario) {
		super(scenario);
	}
}
