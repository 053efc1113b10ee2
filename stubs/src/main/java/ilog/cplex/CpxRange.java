// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import ilog.concert.IloRange;

/** Linear constraint lb <= expression <= ub; the expression is flattened when it is created. */
final class CpxRange extends CpxConstraint implements IloRange {

	final LinearForm form;
	final double lb;
	final double ub;

	CpxRange(IloCplex owner, double lb, LinearForm form, double ub) {
		super(owner);
		this.lb = LinearForm.bound(lb);
		this.form = form;
		this.ub = LinearForm.bound(ub);
	}

	@Override
	double infeasibility(double[] values) {
		final double v = form.evaluate(values);
		if (v < lb - FEASIBILITY_TOLERANCE * Math.max(1, Math.abs(lb))) {
			return v - lb;
		}
		if (v > ub + FEASIBILITY_TOLERANCE * Math.max(1, Math.abs(ub))) {
			return v - ub;
		}
		return 0;
	}

	@Override
	public String toString() {
		if (lb == ub) {
			return form + " == " + lb;
		}
		if (lb == Double.NEGATIVE_INFINITY) {
			return form + " <= " + ub;
		}
		if (ub == Double.POSITIVE_INFINITY) {
			return form + " >= " + lb;
		}
		return lb + " <= " + form + " <= " + ub;
	}
}
