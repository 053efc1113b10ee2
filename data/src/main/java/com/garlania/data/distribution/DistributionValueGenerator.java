/*
 * Base of the distributions. Subclasses supply the name, parameter message codes, sampling and
 * mean, while this class stores the parameters. It also writes them as name(p1, p2) and reads that
 * text back through parse and build, which pick the subclass by name and parameter count.
 * Instances compare by name and parameters.
 */
package com.garlania.data.distribution;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A random value of a distribution, written as its name and parameters, e.g. "uniform(1, 5)",
 * or as a plain number for a constant. Values are drawn with a caller's Random or a shared one.
 */
public abstract class DistributionValueGenerator implements Serializable {

	private static final Random SHARED_RANDOM = new Random();

	private final double[] params;

	protected DistributionValueGenerator(double... params) {
		// The array is cloned here and in getParams, so neither the caller's array nor a returned
		// one can change the stored parameters.
		this.params = params.clone();
	}

	/**
	 * The distribution's name as it is written, e.g. "uniform".
	 */
	public abstract String getName();

	/**
	 * The message codes of the parameters, in the order of {@link #getParams()}.
	 */
	public abstract List<String> getParameterNames();

	public abstract double getValue(Random random);

	public abstract double getExpectedValue();

	/**
	 * The same distribution for a value k times as large.
	 */
	public DistributionValueGenerator multiplyBy(int k) {
		// By default every parameter is scaled, e.g. uniform(1, 5) times 2 becomes uniform(2, 10);
		// subclasses whose parameters do not all scale with the value override this.
		double[] scaled = Arrays.stream(params).map(p -> p * k).toArray();
		return build(getName(), scaled);
	}

	public double[] getParams() {
		return params.clone();
	}

	public double getValue() {
		return getValue(SHARED_RANDOM);
	}

	/**
	 * The generator of the given name and parameters; null for an unknown name or a wrong count.
	 */
	public static DistributionValueGenerator build(String name, double[] params) {
		// The name is trimmed and lower-cased, so " Uniform" also matches; a known name with the
		// wrong number of parameters gives null, just like an unknown name.
		Function<double[], DistributionValueGenerator> factory = switch (name.trim().toLowerCase(Locale.ROOT)) {
			case Value.NAME -> p -> p.length == 1 ? new Value(p[0]) : null;
			case UniformDistributionValueGenerator.NAME -> p -> p.length == 2 ? new UniformDistributionValueGenerator(p[0], p[1]) : null;
			case TriangularDistributionValueGenerator.NAME -> p -> p.length == 3 ? new TriangularDistributionValueGenerator(p[0], p[1], p[2]) : null;
			case NormalDistributionValueGenerator.NAME -> p -> p.length == 2 ? new NormalDistributionValueGenerator(p[0], p[1]) : null;
			case LognormalDistributionValueGenerator.NAME -> p -> p.length == 3 ? new LognormalDistributionValueGenerator(p[0], p[1], p[2]) : null;
			case ExponentialDistributionValueGenerator.NAME -> p -> p.length == 1 ? new ExponentialDistributionValueGenerator(p[0]) : null;
			case GammaDistributionValueGenerator.NAME -> p -> p.length == 2 ? new GammaDistributionValueGenerator(p[0], p[1]) : null;
			default -> p -> null;
		};
		return factory.apply(params);
	}

	/**
	 * Reads "name(p1, p2, ...)" or a plain number; null when the text is neither.
	 */
	public static DistributionValueGenerator parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		String s = text.trim();
		try {
			int open = s.indexOf('(');
			if (open < 0) {
				return new Value(Double.parseDouble(s));
			}
			if (!s.endsWith(")")) {
				return null;
			}
			// E.g. uniform(1, 5) gives the name uniform and parameters 1 and 5. normal() yields no
			// parameters and so null from build. Any part that is not a number, as in abc or
			// uniform(1, x), ends in the NumberFormatException and null.
			String inner = s.substring(open + 1, s.length() - 1).trim();
			double[] params = inner.isEmpty() ? new double[0]
					: Arrays.stream(inner.split(",")).mapToDouble(p -> Double.parseDouble(p.trim())).toArray();
			return build(s.substring(0, open), params);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return getName() + "(" + Arrays.stream(params).mapToObj(DistributionValueGenerator::number)
				.collect(Collectors.joining(", ")) + ")";
	}

	protected static String number(double d) {
		// Whole numbers lose their fraction, so the text reads uniform(1, 5) rather than 1.0 and
		// 5.0; 2.5, infinities and NaN keep their usual text.
		return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DistributionValueGenerator other && getName().equals(other.getName())
				&& Arrays.equals(params, other.params);
	}

	@Override
	public int hashCode() {
		return 31 * getName().hashCode() + Arrays.hashCode(params);
	}
}
