// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by ilog.cplex.IloCplex.
package ilog.concert;

/**
 * An object that can be added to a model: a constraint, or a variable (which is then extracted
 * even when no constraint uses it).
 */
public interface IloAddable {
}
