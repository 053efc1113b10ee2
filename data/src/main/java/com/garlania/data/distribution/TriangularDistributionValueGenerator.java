/*
 * Draws triangular samples by inverting the cumulative distribution of one uniform draw, and
 * reports the mean. Parameters are kept in the order min, mode, max, and the three getters read
 * them by position.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * Triangular with min, mode and max.
 */
public class TriangularDistributionValueGenerator extends DistributionValueGenerator {

	static final String NAME = "triangular";

	public TriangularDistributionValueGenerator(double min, double mode, double max) {
		super(min, mode, max);
	}

	public double getMin() {
		return getParams()[0];
	}

	public double getMode() {
		return getParams()[1];
	}

	public double getMax() {
		return getParams()[2];
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_Min", "i18n-Distribution_Mode", "i18n-Distribution_Max");
	}

	@Override
	public double getValue(Random random) {
		double min = getMin(), mode = getMode(), max = getMax();
		// An empty or reversed range returns min without drawing. This also keeps the later
		// division by (max - min) away from zero.
		if (max <= min) {
			return min;
		}
		double u = random.nextDouble();
		// f is the share of probability that lies left of the mode. For example, min 0, mode 1,
		// max 4 give f = 0.25.
		double f = (mode - min) / (max - min);
		// Inverse CDF, with the same example. u = 0.1 falls left of the mode: 0 + sqrt(0.1·4·1) ≈
		// 0.632. u = 0.5 falls right of it: 4 - sqrt(0.5·4·3) ≈ 1.551.
		return u < f ? min + Math.sqrt(u * (max - min) * (mode - min))
				: max - Math.sqrt((1 - u) * (max - min) * (max - mode));
	}

	@Override
	public double getExpectedValue() {
		return (getMin() + getMode() + getMax()) / 3;
	}
}
