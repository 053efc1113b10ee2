/* Stand-in native library libcplex2212: empty, so the project loader finds a library; the solver is OR-Tools (see ilog.cplex.IloCplex). */
