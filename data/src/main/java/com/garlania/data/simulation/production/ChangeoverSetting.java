/*
 * Persists the time and cost of switching a line from productFrom to productTo; ProductionLine
 * collects these per line. Either unit may be left empty.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Time and cost of switching a production line from one product (group) to another. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ChangeoverSetting extends ASimulationPersistable {

	/**
	 * Product made before the switch; productTo is the product made after it.
	 */
	@ManyToOne
	private AProduct productFrom;

	@ManyToOne
	private AProduct productTo;

	/** changeover duration, in timeUnit */
	private double time;

	/**
	 * Unit of time; may be empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	/** changeover cost, in costUnit */
	private double cost;

	/**
	 * Unit of cost; may be empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	public ChangeoverSetting(Scenario scenario) {
		super(scenario);
	}
}
