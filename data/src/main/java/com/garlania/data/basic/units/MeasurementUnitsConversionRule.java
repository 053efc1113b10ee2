/*
 * Persistent scenario rule tying amounts of one product in two units. ScenarioUnitConverter uses
 * it, in either direction, to bridge units that the global graph cannot connect. Both coefficients
 * start at 1 and are validated as greater than zero, and unitTo carries its own unit-to-unit
 * validation.
 */
package com.garlania.data.basic.units;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Scenario conversion for one product between two units of different types, e.g. 1 pcs of a
 * product = 2 kg: coefficientFrom of unitFrom equal coefficientTo of unitTo.
 */
@Entity(name = "MeasurementUnitsConversionRule")
@Getter
@Setter
@NoArgsConstructor
public class MeasurementUnitsConversionRule implements IPersistable {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private Scenario scenario;

	/**
	 * New rules are included by default.
	 */
	private InclusionType inclusionType = InclusionType.Include;

	@ManyToOne
	private Product product;

	@ManyToOne
	private MeasurementUnit unitFrom;

	@ValidationField(rule = ValidationFieldRuleEnum.MEASUREMENT_UNIT_TO_UNIT_VALIDATION)
	@ManyToOne
	private MeasurementUnit unitTo;

	/**
	 * ScenarioUnitConverter skips any rule with a zero coefficient rather than dividing by it.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.GREATER_THAN_ZERO_VALIDATION)
	private double coefficientFrom = 1;

	@ValidationField(rule = ValidationFieldRuleEnum.GREATER_THAN_ZERO_VALIDATION)
	private double coefficientTo = 1;

	/**
	 * Starts with both coefficients at 1 and no product or units; those are set afterwards.
	 */
	public MeasurementUnitsConversionRule(Scenario scenario) {
		this.scenario = scenario;
	}
}
