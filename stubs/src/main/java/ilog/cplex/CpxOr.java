// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import ilog.concert.IloOr;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Disjunction: at least one member range must hold. */
final class CpxOr extends CpxConstraint implements IloOr {

	final CpxRange[] members;

	CpxOr(IloCplex owner, CpxRange[] members) {
		super(owner);
		this.members = members;
	}

	/** 0 when a member holds, else the infeasibility of the member closest to holding. */
	@Override
	double infeasibility(double[] values) {
		double best = Double.NaN;
		for (CpxRange m : members) {
			final double inf = m.infeasibility(values);
			if (inf == 0) {
				return 0;
			}
			if (Double.isNaN(best) || Math.abs(inf) < Math.abs(best)) {
				best = inf;
			}
		}
		return Double.isNaN(best) ? 0 : best;
	}

	@Override
	public String toString() {
		return Arrays.stream(members).map(CpxRange::toString).collect(Collectors.joining(" || ", "or(", ")"));
	}
}
