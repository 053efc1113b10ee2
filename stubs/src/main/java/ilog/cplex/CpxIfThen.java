// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

/** Implication: when the condition range holds, the consequence range must hold. */
final class CpxIfThen extends CpxConstraint {

	final CpxRange condition;
	final CpxRange consequence;

	CpxIfThen(IloCplex owner, CpxRange condition, CpxRange consequence) {
		super(owner);
		this.condition = condition;
		this.consequence = consequence;
	}

	@Override
	double infeasibility(double[] values) {
		return condition.holds(values) ? consequence.infeasibility(values) : 0;
	}

	@Override
	public String toString() {
		return "ifThen(" + condition + ", " + consequence + ")";
	}
}
