/*
 * Gamma distribution stored as shape alpha and scale beta, with mean alpha times beta.
 */
package com.garlania.data.distribution;

import java.util.List;
import java.util.Random;

/**
 * Gamma with shape alpha (k) and scale beta (theta).
 */
public class GammaDistributionValueGenerator extends DistributionValueGenerator {

	static final String NAME = "gamma";

	public GammaDistributionValueGenerator(double alpha, double beta) {
		super(alpha, beta);
	}

	public double getAlpha() {
		return getParams()[0];
	}

	public double getBeta() {
		return getParams()[1];
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<String> getParameterNames() {
		return List.of("i18n-Distribution_K", "i18n-Distribution_Theta");
	}

	/**
	 * Marsaglia and Tsang's method; a shape below 1 is boosted by a uniform power.
	 */
	@Override
	public double getValue(Random random) {
		double alpha = getAlpha();
		double boost = 1;
		// For alpha below 1, the sample is drawn with shape alpha + 1 and multiplied by
		// U^(1/alpha); e.g. alpha 0.5 draws with shape 1.5, so d = 1.1667 and c ≈ 0.309.
		if (alpha < 1) {
			boost = Math.pow(random.nextDouble(), 1 / alpha);
			alpha += 1;
		}
		double d = alpha - 1.0 / 3, c = 1 / Math.sqrt(9 * d);
		while (true) {
			double x = random.nextGaussian(), v = Math.pow(1 + c * x, 3);
			// v must be positive before its logarithm is taken; rejected draws loop until one is
			// accepted.
			if (v > 0 && Math.log(random.nextDouble()) < x * x / 2 + d - d * v + d * Math.log(v)) {
				return d * v * boost * getBeta();
			}
		}
	}

	@Override
	public double getExpectedValue() {
		return getAlpha() * getBeta();
	}

	@Override
	public DistributionValueGenerator multiplyBy(int k) {
		// Only the scale grows, so the mean becomes alpha times beta times k.
		return new GammaDistributionValueGenerator(getAlpha(), getBeta() * k);
	}
}
