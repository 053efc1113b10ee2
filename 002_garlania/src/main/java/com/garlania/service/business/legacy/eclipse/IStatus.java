/*
 * Defines the status severities and a message, with isOK testing for severity OK.
 */
package com.garlania.service.business.legacy.eclipse;

/**
 * Outcome of an operation check, such as the validation of a command before it runs.
 */
public interface IStatus {
	/** Severity of a status that reports nothing wrong */
	int OK = 0;
	/**
	 * Apart from OK, the severities are powers of two: 1, 2, 4, 8.
	 */
	int INFO = 1;
	int WARNING = 2;
	int ERROR = 4;
	int CANCEL = 8;

	int getSeverity();

	String getMessage();

	/**
	 * @return true when the severity is {@link #OK}
	 */
	default boolean isOK() {
		return OK == getSeverity();
	}
}
