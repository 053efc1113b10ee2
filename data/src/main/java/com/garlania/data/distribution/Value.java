/*
 * A degenerate generator that always yields its single parameter. Both sampling and the expected
 * value return it, and its text form is just that number.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * A constant value; written as the plain number.
 */
public class Value extends DistributionValueGenerator {

	static final String NAME = "value";

	public Value(double value) {
		super(value);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_Value");
	}

	@Override
	public double getValue(Random random) {
		// The Random is not used, so no draws are consumed from the shared sequence.
		return getParams()[0];
	}

	@Override
	public double getExpectedValue() {
		return getParams()[0];
	}

	@Override
	public String toString() {
		// Renders only the number, formatted by the base class number helper, without the
		// generator's name.
		return number(getParams()[0]);
	}
}
