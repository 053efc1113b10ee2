/*
 * Unchecked, so StreamingWorkbook.getSheet can throw it from an override whose signature declares
 * no exceptions; an underlying cause may be attached.
 */
package com.garlania.service.business.xlsx.exceptions;

/**
 * A sheet asked for by name or index that the workbook does not hold.
 */
public class MissingSheetException extends RuntimeException {
	public MissingSheetException(String message) {
		super(message);
	}

	public MissingSheetException(String message, Throwable cause) {
		super(message, cause);
	}
}
