/*
 * Persistent project-wide rule between two project units. MeasurementUnitGraph reads it as a
 * directed edge weighted by getFactor and also walks it backwards, so one rule serves both
 * directions. reversed builds the mirror rule with units and coefficients swapped.
 */
package com.garlania.data.basic.units;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Project-wide conversion between two units of one type: coefficientFrom of unitFrom equal
 * coefficientTo of unitTo (e.g. 1000 kg = 1 ton).
 */
@Entity(name = "MeasurementUnitsConversionRuleGlobal")
@Getter
@Setter
@NoArgsConstructor
public class MeasurementUnitsConversionRuleGlobal {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private ProjectUnit unitFrom;

	@ManyToOne
	private ProjectUnit unitTo;

	/**
	 * Unlike the scenario rule, there is no default of 1, so a rule made with the no-argument
	 * constructor has both coefficients at zero until they are set.
	 */
	private double coefficientFrom;

	private double coefficientTo;

	private Long projectId;

	public MeasurementUnitsConversionRuleGlobal(ProjectUnit unitFrom, ProjectUnit unitTo, double coefficientFrom,
			double coefficientTo, Long projectId) {
		this.unitFrom = unitFrom;
		this.unitTo = unitTo;
		this.coefficientFrom = coefficientFrom;
		this.coefficientTo = coefficientTo;
		this.projectId = projectId;
	}

	/** A rule between two system units. */
	public boolean isSystem() {
		// False when either unit is missing.
		return unitFrom != null && unitTo != null && unitFrom.isSystem() && unitTo.isSystem();
	}

	/** The reverse rule (units and coefficients swapped), not yet saved. */
	public MeasurementUnitsConversionRuleGlobal reversed() {
		// The copy keeps the same projectId and has no id until it is persisted.
		return new MeasurementUnitsConversionRuleGlobal(unitTo, unitFrom, coefficientTo, coefficientFrom, projectId);
	}

	/** Factor turning an amount in unitFrom into unitTo. */
	public double getFactor() {
		// Example: 1000 kg = 1 t gives 1 / 1000 = 0.001, so 5000 kg times 0.001 is 5 t. A zero
		// coefficientFrom gives infinity, which the graph does not follow.
		return coefficientTo / coefficientFrom;
	}

	@Override
	public String toString() {
		return coefficientFrom + " " + unitFrom + " = " + coefficientTo + " " + unitTo;
	}
}
