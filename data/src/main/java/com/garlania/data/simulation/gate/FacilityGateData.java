/*
 * Persisted gate settings of a facility: the gate kind, the vehicle types served, the gate count,
 * and a processing-time distribution with its time unit and the amount it is measured per. Several
 * fields carry extra validation rules that run only in last-mile optimization experiments. There
 * the gate type and unit are checked separately for sites and for customers, so the two rules per
 * field must both hold.
 */
package com.garlania.data.simulation.gate;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The loading/unloading gates of a facility (or of each facility of a group) for some vehicle
 * types (all when none is listed): how many there are and how long a unit amount takes at a gate.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class FacilityGateData extends ASimulationPersistable {

	/**
	 * Typed by interface and mapped to AFacilityData. The facility rule validates the chosen
	 * facility or group.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	@ValidationField(rule = ValidationFieldRuleEnum.FACILITY_GATE_FACILITIES_VALIDATION)
	private IFacilityData facility;

	/**
	 * Stored by constant name, so renaming a constant breaks stored rows. It defaults to
	 * MultifunctionalGate.
	 */
	@Enumerated(EnumType.STRING)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_SITES_TYPE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_CUSTOMERS_TYPE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private FacilityGateType gateType = FacilityGateType.MultifunctionalGate;

	/** vehicle types the gates serve; empty for all */
	@ManyToMany
	@JoinTable(name = "FacilityGateData_vehicleTypes")
	@OrderColumn
	private List<VehicleType> vehicleTypes = new ArrayList<>();

	/** number of gates */
	private int gatesAmount = 1;

	/** time a unit amount takes at a gate, in timeUnit */
	private DistributionValueGenerator processingTime;

	/**
	 * Time unit of processingTime; validation allows it to be empty. By the field meanings, a time
	 * of 2 in minutes with an order unit means each order takes two minutes at a gate.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	/** the amount the processing time is given for (product unit, order, shipment, vehicle) */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_SITES_UNIT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_CUSTOMERS_UNIT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private MeasurementUnit unit;

	/**
	 * Creates the row inside a scenario with one multifunctional gate serving all vehicle types,
	 * since the type list starts empty.
	 */
	public FacilityGateData(Scenario scenario) {
		super(scenario);
	}
}
