/*
 * Abstract base for DC and factory entities. It adds to FacilityData a storage capacity, its
 * units, an order reservation policy and an initially-open flag. Both scenario constructors fill
 * the product and cost units from the scenario's defaults. A site made by the no-argument
 * constructor starts with no units.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A site (DC or factory): stores products, ships and receives them.
 *
 * @param <T> custom type interface
 */
@Entity(name = "SiteData")
@Getter
@Setter
@NoArgsConstructor
public abstract class SiteData<T> extends FacilityData<T> implements ISourceData, IDestinationData {

	/** The model keeps an included site in its initial state, so an included closed one is refused. */
	@ValidationField(rule = ValidationFieldRuleEnum.INITIALLY_CLOSED_INCLUDED_SITES_VALIDATION_NO, experimentType = ExperimentType.NETWORK_OPTIMIZATION)
	private boolean initiallyOpened = true;

	/** Storage capacity, in {@link #unit}. */
	private double capacity = Double.POSITIVE_INFINITY;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit unit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costsUnit;

	private OrderReservingPriorityType orderReservingPriority = OrderReservingPriorityType.EQUAL;

	private boolean aggregateCustomerOrdersByLocation;

	protected SiteData(Scenario scenario) {
		super(scenario);
		// Capacity and costs are therefore in the project's default product and currency units
		// until set otherwise.
		this.unit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultProductUnit);
		this.costsUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultCurrencyUnit);
	}

	protected SiteData(Class<? extends T> customTypeClass, Scenario scenario) {
		super(customTypeClass, scenario);
		// These are the same default lookups as in the other constructor; a change to one should
		// be made in both.
		this.unit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultProductUnit);
		this.costsUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultCurrencyUnit);
	}
}
