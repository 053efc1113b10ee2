/*
 * Enum of the five key kinds used to expand a linear expression.
 */
package com.garlania.data.no.constraint.index;

/**
 * A dimension a linear expression can be expanded over.
 */
public enum LinearIndex {
	SITE,
	FROM,
	TO,
	PRODUCT,
	PERIOD
}
