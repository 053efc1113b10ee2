/*
 * Contract for objects that expressions may reference as variables. Its default test treats a
 * missing or empty assigned name as not usable, and LinearCustomConstraint overrides that test
 * with its own.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.IPersistable;

/**
 * A scenario object that can be used as a variable of a linear expression under its assigned name
 * (flow, storage and production constraints, named custom expressions, default costs).
 */
public interface IPossiblyLinearExpression extends IPersistable {

	/** The name expressions refer to it by; null or empty when it has none. */
	String getAssignedName();

	/** Whether it can be used in expressions, i.e. has an assigned name. */
	default boolean isExpression() {
		String name = getAssignedName();
		return name != null && !name.isEmpty();
	}
}
