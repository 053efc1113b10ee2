// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by IloCplex.
package ilog.cplex;

import ilog.concert.IloException;
import ilog.concert.IloIntExpr;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Node of a linear expression tree: a variable or a weighted sum of nodes plus a constant. Sums
 * are kept as trees and flattened only when a constraint, the objective or a value needs them, so
 * building long sums one term at a time stays linear in their size.
 */
abstract class CpxExpr implements IloIntExpr {

	final IloCplex owner;

	CpxExpr(IloCplex owner) {
		this.owner = owner;
	}

	/** Collects the variables and the constant of this expression, without recursion. */
	LinearForm flatten() throws IloException {
		final LinearForm form = new LinearForm();
		final Deque<CpxExpr> nodes = new ArrayDeque<>();
		final Deque<Double> factors = new ArrayDeque<>();
		nodes.push(this);
		factors.push(1.0);
		while (!nodes.isEmpty()) {
			final CpxExpr node = nodes.pop();
			final double factor = factors.pop();
			if (node.owner != owner) {
				throw new IloException("Expression " + node + " belongs to another model");
			}
			if (node instanceof CpxVar var) {
				form.add(var, factor);
			} else {
				final CpxLinear lin = (CpxLinear) node;
				form.constant += LinearForm.multiply(factor, lin.constant);
				for (int i = 0; i < lin.size(); i++) {
					nodes.push(lin.child(i));
					factors.push(LinearForm.multiply(factor, lin.coef(i)));
				}
			}
		}
		return form;
	}

	@Override
	public String toString() {
		try {
			return flatten().toString();
		} catch (IloException e) {
			return e.getMessage();
		}
	}
}
