/*
 * Persists the capacitated routing configuration. It adds a shipment count per period, a minimum
 * load ratio and a time-window flag to the shared settings, and two class-level rules check the
 * vehicle types and their paths.
 */
package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.validation.ValidationClass;
import com.garlania.data.validation.ValidationClassRuleEnum;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.no.period.TimePeriod;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * Run configuration of the capacitated vehicle routing problem; it needs vehicle types (their
 * capacities bound the routes), each with a path of its own in the scenario.
 */
@ValidationClass(rule = ValidationClassRuleEnum.CAPACITATED_TO_VEHICLE_TYPES_VALIDATION)
@ValidationClass(rule = ValidationClassRuleEnum.CAPACITATED_TO_PATHS_WITH_VEHICLE_TYPES_EXIST_VALIDATION)
@Getter
@Setter
@Entity
public class CapacitatedTransportOptimizationExperimentData extends ATransportOptimizationExperimentData {

	/**
	 * Boxed so it may stay empty, which the rule allows; null differs from 0.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private Integer shipmentsPerPeriod;

	/**
	 * Primitive, so it is 0 when never set.
	 */
	private double minLoadRatio;

	private boolean useTimeWindows;

	public CapacitatedTransportOptimizationExperimentData() {
		super(ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM);
	}

	/** The customers the site supplies; vehicle type and period do not narrow the choice. */
	public List<CustomerData> initCustomers(SiteData site, VehicleType vehicleType, TimePeriod period) {
		// Delegates to initCustomers(site), so it also overwrites the stored customer list.
		return initCustomers(site);
	}
}
