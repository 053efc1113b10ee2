/*
 * Draws uniform samples between min and max, kept in that order in the base class parameter array,
 * and reports the midpoint as the expected value.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * Uniform between min and max.
 */
public class UniformDistributionValueGenerator extends DistributionValueGenerator {

	static final String NAME = "uniform";

	public UniformDistributionValueGenerator(double min, double max) {
		super(min, max);
	}

	public double getMin() {
		return getParams()[0];
	}

	public double getMax() {
		return getParams()[1];
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_Min", "i18n-Distribution_Max");
	}

	@Override
	public double getValue(Random random) {
		// nextDouble lies in [0, 1), so max itself is never returned. For example, min 2, max 6
		// and a draw of 0.25 give 3. If max < min, samples fall in (max, min].
		return getMin() + random.nextDouble() * (getMax() - getMin());
	}

	@Override
	public double getExpectedValue() {
		return (getMin() + getMax()) / 2;
	}
}
