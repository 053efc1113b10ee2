/*
 * Exponential distribution with rate lambda, sampled by inversion and with mean 1/lambda.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * Exponential with rate lambda.
 */
public class ExponentialDistributionValueGenerator extends DistributionValueGenerator {

	static final String NAME = "exponential";

	public ExponentialDistributionValueGenerator(double lambda) {
		super(lambda);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_Lambda");
	}

	@Override
	public double getValue(Random random) {
		// 1 - nextDouble lies in (0, 1], so the logarithm is never infinite.
		return -Math.log(1 - random.nextDouble()) / getParams()[0];
	}

	@Override
	public double getExpectedValue() {
		return 1 / getParams()[0];
	}

	@Override
	public DistributionValueGenerator multiplyBy(int k) {
		// Scaling the value by k divides the rate: lambda 2 times 3 gives rate 2/3 and mean 1.5.
		return new ExponentialDistributionValueGenerator(getParams()[0] / k);
	}
}
