/*
 * Unchecked, so it passes through callers without throws clauses; it carries either a text or the
 * underlying cause.
 */
package com.garlania.service.business.xlsx.exceptions;

/**
 * A formula cell whose formula cannot be evaluated.
 */
public class IncorrectFormulaException extends RuntimeException {
	public IncorrectFormulaException(String message) {
		super(message);
	}

	public IncorrectFormulaException(Throwable cause) {
		super(cause);
	}
}
