/*
 * Three severities with display text; declaration order gives ordinal and compareTo from OK to
 * ERROR.
 */
package com.garlania.service.business.validation;

/**
 * Severity of a validation status or indicator, from the least to the most serious.
 */
public enum Severity {
	OK("OK"),
	WARNING("Warning"),
	ERROR("Error");

	private final String text;

	Severity(String text) {
		this.text = text;
	}

	/**
	 * @return the name shown for this severity
	 */
	public String getText() {
		return text;
	}
}
