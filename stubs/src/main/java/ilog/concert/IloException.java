// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by ilog.cplex.IloCplex.
package ilog.concert;

/** Checked exception thrown by every modelling and solving call. */
public class IloException extends Exception {

	public IloException() {
		super();
	}

	public IloException(String message) {
		super(message);
	}
}
