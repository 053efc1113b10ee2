/*
 * Comparison operators of linear constraints, each carrying the operator text shown in tables;
 * fromText parses either that text or the constant name.
 */
package com.garlania.data.no.constraint;

import java.util.Arrays;

/**
 * How the two sides of a linear constraint are compared; ASSIGN makes the constraint a named
 * expression (its right-hand side is given the assigned name) instead of a constraint.
 */
public enum ConstraintType {
	EQ("="),
	LE("<="),
	GE(">="),
	ASSIGN(":=");

	private final String text;

	ConstraintType(String text) {
		this.text = text;
	}

	/** The operator as written in tables, e.g. "&lt;=". */
	public String getText() {
		return text;
	}

	/**
	 * The type written as its operator or its name (case ignored, surrounding blanks trimmed); null
	 * when nothing matches.
	 */
	public static ConstraintType fromText(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		// Operators must match exactly, while names ignore case: " <= ", "le" and "Le " all give
		// LE, but "=<" gives null.
		return Arrays.stream(values()).filter(c -> c.text.equals(t) || c.name().equalsIgnoreCase(t)).findFirst()
				.orElse(null);
	}
}
