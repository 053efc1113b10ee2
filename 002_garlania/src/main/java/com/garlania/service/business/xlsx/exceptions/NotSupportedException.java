/*
 * Unchecked exception with an optional message; the no-argument form leaves the message null, so
 * handlers must not rely on having text.
 */
package com.garlania.service.business.xlsx.exceptions;

/**
 * An operation the streaming workbook cannot perform, such as reading a value of a type it does
 * not handle or changing a read-only cell.
 */
public class NotSupportedException extends RuntimeException {
	public NotSupportedException() {
		super();
	}

	public NotSupportedException(String message) {
		super(message);
	}
}
