// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by ilog.cplex.IloCplex.
package ilog.concert;

/** A disjunction: at least one of its member constraints must hold. */
public interface IloOr extends IloConstraint {
}
