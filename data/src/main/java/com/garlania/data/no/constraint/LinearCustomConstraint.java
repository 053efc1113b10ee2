/*
 * Entity for a user constraint whose two sides are owned LinearExpression rows, deleted with it.
 * Its operator decides whether it is a constraint or, with ASSIGN, an expression variable.
 * isExpression is overridden to test that operator instead of the assigned name. The
 * right-hand-side type and the piecewise points are read through rhs, giving null or an empty list
 * when rhs is unset.
 */
package com.garlania.data.no.constraint;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.no.ANOPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user constraint "lhs op rhs" or, with the type ASSIGN, a named expression: its rhs is given
 * the assigned name, under which other expressions use it as a variable.
 */
@Entity(name = "LinearCustomConstraint")
@Getter
@Setter
@NoArgsConstructor
public class LinearCustomConstraint extends ANOPersistable implements ILinearConstraint, IPossiblyLinearExpression {

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@ValidationField(rule = ValidationFieldRuleEnum.CUSTOM_CONSTRAINT_LHS_VALIDATION)
	private LinearExpression lhs;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private LinearExpression rhs;

	private String assignedName;

	/** Null until a side is set (the type is then derived from lhs, assignedName and rhs). */
	@Enumerated(EnumType.STRING)
	private ConstraintType constraintType;

	public LinearCustomConstraint(Scenario scenario) {
		super(scenario);
	}

	/** A named expression (ASSIGN) rather than a constraint. */
	@Override
	public boolean isExpression() {
		// Only ASSIGN counts, so a constraint with an assigned name but operator LE is not offered
		// as a variable, and a null operator counts as not an expression.
		return constraintType == ConstraintType.ASSIGN;
	}

	/** The type of the right-hand side; null without one. */
	public RhsType getRhsType() {
		return rhs == null ? null : rhs.getRhsType();
	}

	/** The right-hand side's function points ordered by quantity (a new list; empty without rhs). */
	public List<PiecewiseEntry> getSortedPiecewiseEntries() {
		return rhs == null ? new ArrayList<>() : rhs.getSortedPiecewiseEntries();
	}
}
