// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import java.util.LinkedHashMap;
import java.util.Map;

/** Flattened linear expression: coefficient per variable plus a constant. */
final class LinearForm {

	/** Magnitude from which numbers count as infinite, as in CPLEX. */
	static final double INFINITY_THRESHOLD = 1e20;

	final Map<CpxVar, Double> terms = new LinkedHashMap<>();
	double constant;

	void add(CpxVar var, double coef) {
		if (coef != 0) {
			terms.merge(var, coef, Double::sum);
		}
	}

	/** Product that treats 0 as absorbing and keeps huge results at the infinity threshold. */
	static double multiply(double a, double b) {
		if (a == 0 || b == 0) {
			return 0;
		}
		final double r = a * b;
		return Math.abs(r) >= INFINITY_THRESHOLD ? Math.copySign(INFINITY_THRESHOLD, r) : r;
	}

	/** Maps a bound of magnitude >= 1e20 (Double.MAX_VALUE included) to the signed infinity. */
	static double bound(double x) {
		if (x >= INFINITY_THRESHOLD) {
			return Double.POSITIVE_INFINITY;
		}
		if (x <= -INFINITY_THRESHOLD) {
			return Double.NEGATIVE_INFINITY;
		}
		return x;
	}

	/** Value of the expression for the given values (indexed by variable index). */
	double evaluate(double[] values) {
		double v = constant;
		for (Map.Entry<CpxVar, Double> t : terms.entrySet()) {
			final CpxVar var = t.getKey();
			// variables created after the solve have the value 0, moved into their bounds
			final double x = var.index < values.length ? values[var.index]
					: Math.min(Math.max(0, var.lowest()), var.highest());
			v += CpxTranslation.coefficient(t.getValue()) * x;
		}
		return v;
	}

	/** Smallest and largest value over the variable bounds; infinite when a bound is. */
	double[] range() {
		double lo = constant;
		double hi = constant;
		for (Map.Entry<CpxVar, Double> t : terms.entrySet()) {
			final double c = CpxTranslation.coefficient(t.getValue());
			final CpxVar v = t.getKey();
			lo += c > 0 ? c * v.lowest() : c * v.highest();
			hi += c > 0 ? c * v.highest() : c * v.lowest();
		}
		return new double[] { Double.isNaN(lo) ? Double.NEGATIVE_INFINITY : lo,
				Double.isNaN(hi) ? Double.POSITIVE_INFINITY : hi };
	}

	/** True when the expression can only take integer values (integer variables and coefficients). */
	boolean isIntegral() {
		if (constant != Math.rint(constant)) {
			return false;
		}
		for (Map.Entry<CpxVar, Double> t : terms.entrySet()) {
			final CpxVar v = t.getKey();
			if (v.kind != CpxVar.Kind.INT && v.kind != CpxVar.Kind.BOOL || t.getValue() != Math.rint(t.getValue())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (Map.Entry<CpxVar, Double> t : terms.entrySet()) {
			final double c = t.getValue();
			if (sb.length() > 0) {
				sb.append(c < 0 ? " - " : " + ");
			} else if (c < 0) {
				sb.append("-");
			}
			if (Math.abs(c) != 1) {
				sb.append(Math.abs(c)).append('*');
			}
			sb.append(t.getKey());
		}
		if (constant != 0 || sb.length() == 0) {
			if (sb.length() > 0) {
				sb.append(constant < 0 ? " - " : " + ").append(Math.abs(constant));
			} else {
				sb.append(constant);
			}
		}
		return sb.toString();
	}
}
