// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;

import java.util.Arrays;

/** Weighted sum of expressions plus a constant; the result of sum, diff, prod and constant. */
final class CpxLinear extends CpxExpr implements IloLinearNumExpr {

	private CpxExpr[] children;
	private double[] coefs;
	private int size;
	double constant;

	CpxLinear(IloCplex owner, int capacity) {
		super(owner);
		children = new CpxExpr[Math.max(capacity, 2)];
		coefs = new double[children.length];
	}

	int size() {
		return size;
	}

	CpxExpr child(int i) {
		return children[i];
	}

	double coef(int i) {
		return coefs[i];
	}

	void append(double coef, CpxExpr child) {
		if (size == children.length) {
			children = Arrays.copyOf(children, size * 2);
			coefs = Arrays.copyOf(coefs, size * 2);
		}
		children[size] = child;
		coefs[size] = coef;
		size++;
	}

	@Override
	public void addTerm(double coef, IloNumVar var) throws IloException {
		append(coef, owner.expr(var));
	}
}
