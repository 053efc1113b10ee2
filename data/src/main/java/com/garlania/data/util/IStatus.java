/*
 * Read-only view of a validation result; MultiStatus combines several of them and answers through
 * the same methods.
 */
package com.garlania.data.util;

import java.util.List;

/**
 * Result of a validation: a severity, a message code with its arguments and the objects it is
 * about.
 */
public interface IStatus {

	/**
	 * @return true when nothing is wrong
	 */
	boolean isOK();

	/**
	 * The severity has no fixed type here; MultiStatus passes a child's value through unchanged.
	 */
	Object getSeverity();

	String getMessageCode();

	Object[] getArgs();

	List<?> getSources();

	Class<?> getSourceClazz();
}
