/*
 * Lets flow, site and custom constraints be handled uniformly through their comparison operator.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.IPersistable;

/**
 * A scenario object that compares two linear expressions.
 */
public interface ILinearConstraint extends IPersistable {

	ConstraintType getConstraintType();
}
