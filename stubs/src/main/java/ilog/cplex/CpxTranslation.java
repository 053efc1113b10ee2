// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One hand-over of an IloCplex model to an OR-Tools MPSolver: SCIP when the model has integer,
 * boolean or semi-continuous variables or logical constraints, GLOP otherwise. Only variables used
 * by the model (constraints, objective, MIP start, explicit add) are created, as CPLEX extracts
 * only those.
 * <p>
 * Linearisation (big-M, with M taken from the variable bounds when they are finite, else
 * {@link #DEFAULT_BIG_M}):
 * <ul>
 * <li>semi-continuous x in {0} or [lb, ub]: binary z, lb*z <= x <= ub*z;</li>
 * <li>ifThen(a, b): binary d; d = 1 forces b, d = 0 forces a to be violated (by 1 for integral
 * expressions, else by {@link #CONTINUOUS_EPS});</li>
 * <li>or(r1..rn): binaries g1..gn with sum >= 1, gi = 1 forces ri.</li>
 * </ul>
 * min, max and piecewiseLinear are linearised by IloCplex when they are created, with model
 * variables and constraints of their own.
 */
final class CpxTranslation {

	/** Big-M used when an expression has no finite bound to derive one from. */
	static final double DEFAULT_BIG_M = 1e9;
	/** Coefficients of magnitude >= 1e20 (Double.MAX_VALUE: "unlimited") become this. */
	static final double HUGE_COEFFICIENT = 1e10;
	/** Margin by which a continuous condition counts as violated. */
	static final double CONTINUOUS_EPS = 1e-5;

	/** What to hand over besides the plain model. */
	static final class Options {
		/** Constraints left out of the model. */
		Set<IloConstraint> excluded = Collections.emptySet();
		/** Constraints that may be violated, with the cost per unit of violation. */
		Map<IloConstraint, Double> relaxed = Collections.emptyMap();
		/** Minimise the weighted violation instead of the model objective. */
		boolean violationObjective;
		/** No objective at all (pure feasibility). */
		boolean noObjective;
		/** Values at which every discrete decision is fixed (solveFixed), or null. */
		double[] fixedAt;
	}

	final IloCplex model;
	final Options options;
	final MPSolver solver;
	final MPVariable[] vars;
	final boolean mip;
	/** Violation variables (below, above) of each relaxed constraint. */
	final Map<IloConstraint, MPVariable[]> violations = new HashMap<>();
	private int rows;
	/** Number of big-Ms that had to fall back to {@link #DEFAULT_BIG_M}. */
	int defaultBigMs;
	private int auxiliaries;

	CpxTranslation(IloCplex model, Options options) throws IloException {
		this.model = model;
		this.options = options;
		final List<IloConstraint> constraints = new ArrayList<>();
		for (IloConstraint c : model.constraints) {
			if (!options.excluded.contains(c)) {
				constraints.add(c);
			}
		}
		final Set<CpxVar> used = new LinkedHashSet<>(model.extractedVars);
		boolean logical = false;
		for (IloConstraint c : constraints) {
			for (CpxRange r : ranges(c)) {
				used.addAll(r.form.terms.keySet());
			}
			logical |= !(c instanceof CpxRange);
		}
		if (model.objective != null) {
			used.addAll(model.objective.terms.keySet());
		}
		used.addAll(model.mipStart.keySet());
		boolean discrete = logical;
		for (CpxVar v : used) {
			discrete |= v.isDiscrete();
		}
		mip = discrete && options.fixedAt == null;
		solver = MPSolver.createSolver(mip ? "SCIP" : "GLOP");
		if (solver == null) {
			throw new IloException("OR-Tools solver " + (mip ? "SCIP" : "GLOP") + " is not available");
		}
		vars = new MPVariable[model.vars.size()];
		for (CpxVar v : used) {
			vars[v.index] = makeVariable(v);
		}
		for (IloConstraint c : constraints) {
			addConstraint(c, penalty(c));
		}
		setObjective();
		if (mip && options.fixedAt == null) {
			setHint();
		}
	}

	/** Coefficient as handed to the solver: huge ones become {@link #HUGE_COEFFICIENT}. */
	static double coefficient(double c) {
		return Math.abs(c) >= LinearForm.INFINITY_THRESHOLD ? Math.copySign(HUGE_COEFFICIENT, c) : c;
	}

	private static List<CpxRange> ranges(IloConstraint c) throws IloException {
		if (c instanceof CpxRange r) {
			return List.of(r);
		}
		if (c instanceof CpxIfThen it) {
			return List.of(it.condition, it.consequence);
		}
		if (c instanceof CpxOr or) {
			return List.of(or.members);
		}
		throw new IloException("Constraint " + c + " was not created by IloCplex");
	}

	private Double penalty(IloConstraint c) {
		return options.relaxed.get(c);
	}

	private MPVariable makeVariable(CpxVar v) {
		final String name = v.solverName();
		double lb = v.lb;
		double ub = v.ub;
		if (options.fixedAt != null && v.isDiscrete()) {
			final double at = options.fixedAt[v.index];
			if (v.kind == CpxVar.Kind.SEMI_CONT) {
				if (Math.abs(at) <= CpxConstraint.FEASIBILITY_TOLERANCE) {
					lb = 0;
					ub = 0;
				}
			} else {
				lb = Math.rint(at);
				ub = lb;
			}
			return solver.makeNumVar(lb, ub, name);
		}
		switch (v.kind) {
			case INT:
				return solver.makeIntVar(lb, ub, name);
			case BOOL:
				return solver.makeIntVar(Math.max(0, lb), Math.min(1, ub), name);
			case SEMI_CONT: {
				final MPVariable x = solver.makeNumVar(Math.min(0, lb), ub, name);
				final MPVariable on = solver.makeBoolVar(name + "_on");
				// x >= lb * on
				final MPConstraint low = row(0, Double.POSITIVE_INFINITY);
				low.setCoefficient(x, 1);
				low.setCoefficient(on, -lb);
				// x <= ub * on
				final MPConstraint high = row(Double.NEGATIVE_INFINITY, 0);
				high.setCoefficient(x, 1);
				high.setCoefficient(on, -bigM(ub));
				return x;
			}
			default:
				return solver.makeNumVar(lb, ub, name);
		}
	}

	private MPConstraint row(double lb, double ub) {
		return solver.makeConstraint(lb, ub, "c" + rows++);
	}

	private MPVariable aux(String prefix, boolean binary) {
		final String name = prefix + auxiliaries++;
		return binary ? solver.makeBoolVar(name) : solver.makeNumVar(0, Double.POSITIVE_INFINITY, name);
	}

	/** Violation variables of a relaxed constraint, created on first use. */
	private MPVariable[] violation(IloConstraint c, Double penalty) {
		if (penalty == null) {
			return null;
		}
		return violations.computeIfAbsent(c, k -> new MPVariable[] { aux("below", false), aux("above", false) });
	}

	private void addConstraint(IloConstraint c, Double penalty) throws IloException {
		if (c instanceof CpxRange r) {
			addRange(r, violation(c, penalty), null, 0, 0);
		} else if (c instanceof CpxIfThen it) {
			addIfThen(it, violation(c, penalty));
		} else if (c instanceof CpxOr or) {
			addOr(or, violation(c, penalty));
		} else {
			throw new IloException("Constraint " + c + " was not created by IloCplex");
		}
	}

	/**
	 * Adds lb <= form <= ub. With a switch variable s, the range is enforced only when s = 1:
	 * form - mLow*s >= lb - mLow and form + mHigh*s <= ub + mHigh.
	 */
	private void addRange(CpxRange r, MPVariable[] violation, MPVariable enforcedBy, double mLow, double mHigh) {
		final double c = r.form.constant;
		if (enforcedBy == null) {
			addRow(r.form, r.lb - c, r.ub - c, violation, null, 0);
			return;
		}
		if (r.lb != Double.NEGATIVE_INFINITY) {
			addRow(r.form, r.lb - c - mLow, Double.POSITIVE_INFINITY, violation, enforcedBy, -mLow);
		}
		if (r.ub != Double.POSITIVE_INFINITY) {
			addRow(r.form, Double.NEGATIVE_INFINITY, r.ub - c + mHigh, violation, enforcedBy, mHigh);
		}
	}

	private void addRow(LinearForm form, double lb, double ub, MPVariable[] violation, MPVariable extra, double extraCoef) {
		final MPConstraint ct = row(LinearForm.bound(lb), LinearForm.bound(ub));
		for (Map.Entry<CpxVar, Double> t : form.terms.entrySet()) {
			ct.setCoefficient(vars[t.getKey().index], coefficient(t.getValue()));
		}
		if (extra != null) {
			ct.setCoefficient(extra, extraCoef);
		}
		if (violation != null) {
			// form + below - above: below > 0 lifts a too small value, above > 0 lowers a too big one
			ct.setCoefficient(violation[0], 1);
			ct.setCoefficient(violation[1], -1);
		}
	}

	/** Big-M needed to switch off "lb <= form" (low) and "form <= ub" (high). */
	private double[] bigMs(CpxRange r) {
		final double[] range = r.form.range();
		return new double[] { bigM(r.lb - range[0]), bigM(range[1] - r.ub) };
	}

	private double bigM(double needed) {
		if (Double.isNaN(needed) || Double.isInfinite(needed) || needed >= LinearForm.INFINITY_THRESHOLD) {
			defaultBigMs++;
			return DEFAULT_BIG_M;
		}
		return Math.max(needed, 0);
	}

	private void addIfThen(CpxIfThen it, MPVariable[] violation) {
		if (options.fixedAt != null) {
			// discrete decisions fixed: the condition's state in the fixed solution decides
			if (it.condition.holds(options.fixedAt)) {
				addRange(it.consequence, violation, null, 0, 0);
			} else {
				addViolated(it.condition, null);
			}
			return;
		}
		final MPVariable d = aux("then", true);
		final double[] m = bigMs(it.consequence);
		addRange(it.consequence, violation, d, m[0], m[1]);
		addViolated(it.condition, d);
	}

	/**
	 * Forces the range to be violated when d = 0 (always when d is null): form <= lb - eps or
	 * form >= ub + eps, choosing the side with a further binary when both bounds are finite.
	 */
	private void addViolated(CpxRange r, MPVariable d) {
		final double eps = r.form.isIntegral() ? 1 : CONTINUOUS_EPS;
		final double c = r.form.constant;
		final double[] range = r.form.range();
		final boolean hasLow = r.lb != Double.NEGATIVE_INFINITY;
		final boolean hasHigh = r.ub != Double.POSITIVE_INFINITY;
		if (!hasLow && !hasHigh) {
			// the condition always holds: its consequence must be enforced
			if (d != null) {
				d.setLb(1);
			} else {
				row(1, Double.POSITIVE_INFINITY);
			}
			return;
		}
		if (options.fixedAt != null) {
			final double v = r.form.evaluate(options.fixedAt);
			final boolean below = hasLow && (!hasHigh || v < r.lb);
			if (below) {
				addRow(r.form, Double.NEGATIVE_INFINITY, r.lb - eps - c, null, null, 0);
			} else {
				addRow(r.form, r.ub + eps - c, Double.POSITIVE_INFINITY, null, null, 0);
			}
			return;
		}
		// mBelow switches off "form <= lb - eps", mAbove switches off "form >= ub + eps"
		final double mBelow = bigM(range[1] - (r.lb - eps));
		final double mAbove = bigM((r.ub + eps) - range[0]);
		if (hasLow && hasHigh && d != null) {
			final MPVariable side = aux("side", true);
			// side = 1: form <= lb - eps (unless d = 1)
			addRow(r.form, Double.NEGATIVE_INFINITY, r.lb - eps - c + mBelow, null, side, mBelow);
			getRow().setCoefficient(d, -mBelow);
			// side = 0: form >= ub + eps (unless d = 1)
			addRow(r.form, r.ub + eps - c, Double.POSITIVE_INFINITY, null, side, mAbove);
			getRow().setCoefficient(d, mAbove);
		} else if (hasLow && (!hasHigh || range[0] <= r.lb - eps)) {
			addRow(r.form, Double.NEGATIVE_INFINITY, r.lb - eps - c, null, d, -mBelow);
		} else {
			addRow(r.form, r.ub + eps - c, Double.POSITIVE_INFINITY, null, d, mAbove);
		}
	}

	private MPConstraint getRow() {
		return solver.constraint(solver.numConstraints() - 1);
	}

	private void addOr(CpxOr or, MPVariable[] violation) {
		if (options.fixedAt != null) {
			for (CpxRange m : or.members) {
				if (m.holds(options.fixedAt)) {
					addRange(m, violation, null, 0, 0);
					return;
				}
			}
			addRange(or.members[0], violation, null, 0, 0);
			return;
		}
		final MPConstraint atLeastOne = row(1, Double.POSITIVE_INFINITY);
		for (CpxRange m : or.members) {
			final MPVariable g = aux("or", true);
			atLeastOne.setCoefficient(g, 1);
			final double[] ms = bigMs(m);
			addRange(m, violation, g, ms[0], ms[1]);
		}
	}

	private void setObjective() {
		final var objective = solver.objective();
		if (options.violationObjective) {
			for (Map.Entry<IloConstraint, MPVariable[]> e : violations.entrySet()) {
				final double p = options.relaxed.get(e.getKey());
				objective.setCoefficient(e.getValue()[0], p);
				objective.setCoefficient(e.getValue()[1], p);
			}
		} else if (!options.noObjective && model.objective != null) {
			for (Map.Entry<CpxVar, Double> t : model.objective.terms.entrySet()) {
				objective.setCoefficient(vars[t.getKey().index], coefficient(t.getValue()));
			}
			objective.setOffset(model.objective.constant);
		}
		objective.setMinimization();
	}

	private void setHint() {
		final List<MPVariable> hinted = new ArrayList<>();
		final List<Double> values = new ArrayList<>();
		for (Map.Entry<CpxVar, Double> e : model.mipStart.entrySet()) {
			final MPVariable v = vars[e.getKey().index];
			if (v != null) {
				hinted.add(v);
				values.add(e.getValue());
			}
		}
		if (!hinted.isEmpty()) {
			solver.setHint(hinted.toArray(new MPVariable[0]), values.stream().mapToDouble(Double::doubleValue).toArray());
		}
	}

	/** Solution values by variable index; variables not handed over get 0 moved into their bounds. */
	double[] values() {
		final double[] values = new double[vars.length];
		for (int i = 0; i < vars.length; i++) {
			final CpxVar v = model.vars.get(i);
			// Variables the model never uses get 0 clamped into their bounds, so bounds [2, 5]
			// read as 2 and [-4, -1] as -1; CPLEX instead throws when asked for the value of a
			// variable it never extracted.
			values[i] = vars[i] != null ? vars[i].solutionValue() : Math.min(Math.max(0, v.lowest()), v.highest());
		}
		return values;
	}

	/** Sum of the weighted violations of the relaxed constraints in the solution. */
	double violationCost() {
		double sum = 0;
		for (Map.Entry<IloConstraint, MPVariable[]> e : violations.entrySet()) {
			sum += options.relaxed.get(e.getKey()) * (e.getValue()[0].solutionValue() + e.getValue()[1].solutionValue());
		}
		return sum;
	}

	int rowCount() {
		return rows;
	}
}
