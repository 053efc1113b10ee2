// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import ilog.concert.IloException;
import ilog.concert.IloNumVar;

/**
 * A model variable. Semi-continuous variables take 0 or a value in [lb, ub]; they are linearised
 * with an on/off binary when the model is handed to the solver.
 */
final class CpxVar extends CpxExpr implements IloNumVar {

	enum Kind { FLOAT, INT, BOOL, SEMI_CONT }

	final int index;
	final Kind kind;
	final double lb;
	final double ub;
	private String name;

	CpxVar(IloCplex owner, int index, Kind kind, double lb, double ub, String name) {
		super(owner);
		this.index = index;
		this.kind = kind;
		this.lb = lb;
		this.ub = ub;
		this.name = name;
	}

	boolean isDiscrete() {
		return kind != Kind.FLOAT;
	}

	/** Lowest value the variable can take (0 for semi-continuous variables). */
	double lowest() {
		return switch (kind) {
			case BOOL -> Math.max(0, lb);
			case SEMI_CONT -> Math.min(0, lb);
			default -> lb;
		};
	}

	/** Highest value the variable can take. */
	double highest() {
		return kind == Kind.BOOL ? Math.min(1, ub) : ub;
	}

	@Override
	public double getLB() throws IloException {
		return lb;
	}

	@Override
	public void setName(String name) throws IloException {
		this.name = name;
	}

	String getName() {
		return name;
	}

	/** Name for the solver: unique, and only letters, digits and underscores (LP/MPS safe). */
	String solverName() {
		if (name == null) {
			return "x" + index;
		}
		final String clean = name.replaceAll("[^A-Za-z0-9_]", "_").replaceAll("_+", "_");
		// A variable named cost with index 3 goes to the solver, and so to exported files, as
		// x3_cost, and an unnamed one as x3; CPLEX writes a given name as it is.
		return "x" + index + (clean.startsWith("_") ? clean : "_" + clean);
	}

	@Override
	public String toString() {
		return name != null ? name : "x" + index;
	}
}
