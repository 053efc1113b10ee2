// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by ilog.cplex.IloCplex.
package ilog.concert;

/** A model variable. */
public interface IloNumVar extends IloNumExpr, IloAddable {

	/** Lower bound the variable was created with (negative infinity when unbounded). */
	double getLB() throws IloException;

	/** Name used in printed constraints and exported models. */
	void setName(String name) throws IloException;
}
