/*
 * Entity that joins two LinearRange objects into an implication: the if range is the condition and
 * the then range the consequence. Both ranges are referenced many-to-one, so they are shared
 * scenario objects that are not deleted with this constraint. A validation rule is attached only
 * to the then range.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.no.ANOPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * If the "if" range holds, the "then" range must hold too.
 */
@Entity(name = "IndicatorConstraint")
@Getter
@Setter
@NoArgsConstructor
public class IndicatorConstraint extends ANOPersistable {

	@ManyToOne
	private LinearRange ifRange;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.INDICATOR_CONSTRAINT_EQUAL_IF_THEN_VALIDATION)
	private LinearRange thenRange;

	public IndicatorConstraint(Scenario scenario) {
		super(scenario);
	}
}
