// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by ilog.cplex.IloCplex.
package ilog.concert;

/** A linear expression that is built up term by term. */
public interface IloLinearNumExpr extends IloNumExpr {

	/** Adds coef * var to this expression. */
	void addTerm(double coef, IloNumVar var) throws IloException;
}
