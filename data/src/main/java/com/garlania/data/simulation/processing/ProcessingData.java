/*
 * Holds the fields shared by the time, cost and CO2 processing entries: the facility, the product,
 * the operation type, and the two units that scale the value. As a mapped superclass it has no
 * table of its own, and each subclass entity carries these columns. Subclasses add the value
 * itself. Several checks run only for particular experiment types, so an entry valid in one
 * experiment may fail in another.
 */
package com.garlania.data.simulation.processing;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A value (time, cost, CO2) of handling a product at a facility, per amount of unit; the value
 * itself is in valueUnit.
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class ProcessingData extends ASimulationPersistable {

	/**
	 * The field has an interface type, so the relation names AFacilityData as the entity to map.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IFacilityData facility;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PROCESSING_TIME_SITES_PRODUCT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private AProduct product;

	/**
	 * Stored by constant name, so renaming a Type constant leaves saved rows unreadable; a new
	 * entry starts as InShipmProc.
	 */
	@Enumerated(EnumType.STRING)
	@ValidationField(rule = ValidationFieldRuleEnum.PROCESSING_DATA_TYPE_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PROCESSING_TIME_SITES_TYPE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PROCESSING_TIME_CUSTOMERS_TYPE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private Type type = Type.InShipmProc;

	/** the amount the value is given for (product unit, order, shipment, vehicle) */
	@ValidationField(rule = ValidationFieldRuleEnum.TO_PROCESSING_TIME_UNUT_VALIDATION, experimentType = ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PROCESSING_TIME_SITES_UNIT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_PROCESSING_TIME_CUSTOMERS_UNIT_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private MeasurementUnit unit;

	/**
	 * Unit of the subclass value; may be left empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit valueUnit;

	/**
	 * Only subclasses construct it; the scenario is passed to the superclass.
	 */
	protected ProcessingData(Scenario scenario) {
		super(scenario);
	}
}
