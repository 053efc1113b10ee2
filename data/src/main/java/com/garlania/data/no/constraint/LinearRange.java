/*
 * Entity for a two-sided bound on one owned linear expression, which is deleted with it. Both
 * bounds start at 0, and a validation rule is attached to each. IndicatorConstraint refers to
 * ranges as its condition and consequence, and LRWrapper previews them.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.no.ANOPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The condition lb &lt;= expression &lt;= ub, used by indicator constraints.
 */
@Entity(name = "LinearRange")
@Getter
@Setter
@NoArgsConstructor
public class LinearRange extends ANOPersistable implements IExpressionHolder {

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private LinearExpression expression;

	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_RANGE_BOUNDS_ERROR)
	private double lb;

	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_RANGE_BOUNDS_ERROR)
	private double ub;

	public LinearRange(Scenario scenario) {
		super(scenario);
	}
}
