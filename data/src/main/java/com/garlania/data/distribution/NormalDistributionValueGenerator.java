/*
 * Draws normal samples from a mean and a standard deviation, kept in that order in the base class
 * parameter array, and reports the mean as the expected value.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * Normal with mean and standard deviation.
 */
public class NormalDistributionValueGenerator extends DistributionValueGenerator {

	static final String NAME = "normal";

	public NormalDistributionValueGenerator(double mean, double sigma) {
		super(mean, sigma);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_Mean", "i18n-Distribution_Sigma");
	}

	@Override
	public double getValue(Random random) {
		// Sample = mean + sigma·z, with z a standard normal draw. For example, mean 10, sigma 2
		// and z = -1.5 give 7.
		return getParams()[0] + getParams()[1] * random.nextGaussian();
	}

	@Override
	public double getExpectedValue() {
		return getParams()[0];
	}
}
