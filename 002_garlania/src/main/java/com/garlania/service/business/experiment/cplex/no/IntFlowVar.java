/*
 * Holds an integer CPLEX variable bounded by [0, Integer.MAX_VALUE]. flow stays null until init is
 * called on the stored cplex.
 */
package com.garlania.service.business.experiment.cplex.no;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import lombok.Getter;

@Getter

public class IntFlowVar

{

    private final IloCplex cplex;

    IloNumExpr flow;

    public IntFlowVar(final IloCplex cplex)

    {

	this.cplex = cplex;

    }

    public void init(final String name)

	    throws IloException

    {

	final IloNumVar f = cplex.intVar(0, Integer.MAX_VALUE);

	if (CPLEXOptimization.generateNames && name != null)

	    f.setName("[" + name + "]");

	flow = f;

    }

}
