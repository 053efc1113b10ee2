/*
 * Draws lognormal samples and reports their mean. A sample is exp(mu + sigma·z), with z a standard
 * normal draw, shifted up by min. The parameters are kept in the base class array in the order mu,
 * sigma, min. Scaling by a whole factor yields a new generator.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * Lognormal with mu and sigma of the underlying normal, shifted by min.
 */
public class LognormalDistributionValueGenerator extends DistributionValueGenerator {

	static final String NAME = "lognormal";

	public LognormalDistributionValueGenerator(double mu, double sigma, double min) {
		super(mu, sigma, min);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_Mu", "i18n-Distribution_Sigma", "i18n-Distribution_Min");
	}

	@Override
	public double getValue(Random random) {
		double[] p = getParams();
		// Sample = min + exp(mu + sigma·z). For example, mu 0, sigma 1, min 2 and z = 0 give 2 +
		// e^0 = 3.
		return p[2] + Math.exp(p[0] + p[1] * random.nextGaussian());
	}

	@Override
	public double getExpectedValue() {
		double[] p = getParams();
		// Mean = min + exp(mu + sigma²/2). For example, mu 0, sigma 1, min 0 give e^0.5 ≈ 1.649.
		return p[2] + Math.exp(p[0] + p[1] * p[1] / 2);
	}

	@Override
	public DistributionValueGenerator multiplyBy(int k) {
		double[] p = getParams();
		// Multiplying a lognormal variable by k adds ln k to mu and leaves sigma alone. The shift
		// min is scaled by k too. k must be positive: Math.log returns -Infinity for 0 and NaN for
		// negative numbers.
		return new LognormalDistributionValueGenerator(p[0] + Math.log(k), p[1], p[2] * k);
	}
}
