/*
 * Single product entity with its measure and cost units, prices, weight and volume. The scenario
 * constructor fills both units from the project defaults. convertToUnit asks the scenario's unit
 * converter how much of a given unit one unit of the product makes. list() returns only the
 * product itself, so a product fits wherever a group may stand.
 */
package com.garlania.data.basic.product;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import java.util.List;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A product, measured in {@link #unit}, with selling and manufacturing prices in
 * {@link #costUnit}.
 */
@Entity(name = "Product")
@Getter
@Setter
@NoArgsConstructor
public class Product extends AProduct {

	@ValidationField(rule = ValidationFieldRuleEnum.NO_PRODUCT_HAS_VEHICLE_VALIDATION, experimentType = ExperimentType.NETWORK_OPTIMIZATION)
	@ManyToOne
	private MeasurementUnit unit;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private MeasurementUnit costUnit;

	private double price;

	private double mfgPrice;

	private double weight;

	private double volume;

	/** A new product is measured in the project's default product and currency units. */
	public Product(Scenario scenario) {
		super(scenario);
		// unit takes the default product unit and costUnit the default currency unit.
		this.unit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultProductUnit);
		this.costUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultCurrencyUnit);
	}

	/** How many of unit one unit of this product is (through the scenario's unit converter). */
	public double convertToUnit(MeasurementUnit unit) {
		// Needs a scenario: with none, getScenario() is null and this call throws a
		// NullPointerException.
		return getScenario().getUnitConverter().convertUnits(1.0, this, unit);
	}

	@Override
	public List<Product> list() {
		// Immutable one-element list.
		return List.of(this);
	}
}
