// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import ilog.concert.IloConstraint;

/** Base of the constraints of this replacement; knows how far a solution violates it. */
abstract class CpxConstraint implements IloConstraint {

	/** Absolute/relative tolerance for deciding that a constraint holds. */
	static final double FEASIBILITY_TOLERANCE = 1e-6;

	final IloCplex owner;

	CpxConstraint(IloCplex owner) {
		this.owner = owner;
	}

	/**
	 * Infeasibility at the given values, with the sign convention of CPLEX: value - lb (negative)
	 * when the lower bound is violated, value - ub (positive) when the upper bound is, else 0.
	 */
	abstract double infeasibility(double[] values);

	boolean holds(double[] values) {
		return infeasibility(values) == 0;
	}
}
