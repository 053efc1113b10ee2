/*
 * Common interface that lets callers read the single linear expression of ranges and of objective
 * members alike.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.IPersistable;

/**
 * A scenario object built on one linear expression (a range, an objective member).
 */
public interface IExpressionHolder extends IPersistable {

	LinearExpression getExpression();
}
