// Replacement of the CPLEX API on OR-Tools: part of a small stand-in for the Concert/CPLEX Java API
// whose models are handed on to Google OR-Tools (MPSolver, SCIP/GLOP) by ilog.cplex.IloCplex.
package ilog.concert;

/** Type of a variable: continuous, integer or boolean. */
public final class IloNumVarType {

	public static final IloNumVarType Float = new IloNumVarType("Float");
	public static final IloNumVarType Int = new IloNumVarType("Int");
	public static final IloNumVarType Bool = new IloNumVarType("Bool");

	private final String name;

	private IloNumVarType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
