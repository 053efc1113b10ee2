/*
 * Enum of the kinds of linear expression, each with a display text. fromFilterableText maps filter
 * text typed by a user back to a constant. The three group methods together cover every constant
 * exactly once: five expression kinds, four variable kinds and two limit kinds.
 */
package com.garlania.data.no.constraint;

import java.util.Arrays;

/**
 * What a linear expression stands for: a sum of members (EXPRESSION) or a function of it (MIN,
 * MAX, STEP, PIECEWISE), a new decision variable (..._VAR), or the number of facilities a site
 * receives from or ships to (LIMIT_...).
 */
public enum RhsType {
	BOOL_VAR("Boolean variable"),
	CONT_VAR("Continuous variable"),
	EXPRESSION("Expression"),
	INT_VAR("Integer variable"),
	LIMIT_INPUTS("Limit inputs"),
	LIMIT_OUTPUTS("Limit outputs"),
	MAX("Maximum"),
	MIN("Minimum"),
	PIECEWISE("Piecewise function"),
	SEMI_CONT_VAR("Semi-continuous variable"),
	STEP("Step function");

	private final String readableText;

	RhsType(String readableText) {
		this.readableText = readableText;
	}

	public String readableText() {
		return readableText;
	}

	/** The type whose readable text or name equals the text (case ignored); null when none. */
	public static RhsType fromFilterableText(String text) {
		if (text == null) {
			return null;
		}
		// Trimmed so that padded text still matches, e.g. " step " equals STEP's name and "step
		// function" equals its readable text in any case.
		String t = text.trim();
		return Arrays.stream(values()).filter(r -> r.readableText.equalsIgnoreCase(t) || r.name().equalsIgnoreCase(t))
				.findFirst().orElse(null);
	}

	/** Types built from the members of the expression. */
	public static RhsType[] expressionTypes() {
		// A new array is built on each call, so a caller may change it without affecting other
		// callers.
		return new RhsType[] { EXPRESSION, MIN, MAX, STEP, PIECEWISE };
	}

	/** Types that create a new decision variable. */
	public static RhsType[] variableTypes() {
		return new RhsType[] { CONT_VAR, INT_VAR, BOOL_VAR, SEMI_CONT_VAR };
	}

	/** Types that count the facilities connected to a site. */
	public static RhsType[] limitTypes() {
		return new RhsType[] { LIMIT_INPUTS, LIMIT_OUTPUTS };
	}
}
