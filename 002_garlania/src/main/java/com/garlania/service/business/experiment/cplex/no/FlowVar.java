/*
 * Builds one CPLEX flow variable and, later, adds its cost, CO2 and penalty terms and its bound
 * constraints to a CPLEXProblem. One of the init overloads must run before addToObj, because
 * addToObj reads flow, minFlow and maxFlow as init leaves them. A fixed flow is pinned to
 * fixedValue; any other flow is non-negative. A bound becomes soft, through a penalised slack
 * variable, only when both the bound and its penalty are positive. Hard constraints are stored in
 * prob.allConstraints with a ConstraintLink whose type is derived from ft.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.IPersistable;
import com.garlania.data.no.constraint.CostType;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import lombok.Getter;

@Getter
public class FlowVar

{

    /**
     * Delegates with FlowType.F, so addToObj later tags its hard constraints with CLType.V_LB.
     */
    public void init(final IloCplex cplex,

		     final String name,

		     final double cost,

		     final double co2,

		     final double min,

		     final double max,

		     final double minPenalty,

		     final double maxPenalty,

		     final boolean isFixed,

		     final double fixedValue,

		     final IPersistable data) throws IloException

    {

	init(cplex, name, cost, co2, min, max, minPenalty, maxPenalty,

	     isFixed, fixedValue,

	     data, FlowType.F);

    }

    IloNumExpr flow;

    /**
     * Slack variables stay null unless init enables the matching soft bound; addToObj uses that
     * null check to choose between a penalised bound and a hard one.
     */
    IloNumVar maxFlow, minFlow;

    double cost, co2, min, max, minPenalty, maxPenalty;

    boolean isFixed;

    double fixedValue;

    private IPersistable data;

    private FlowType ft;

    public void init(final IloCplex cplex,

		     final String name,

		     final double cost,

		     final double co2,

		     final double min,

		     final double max,

		     final double minPenalty,

		     final double maxPenalty,

		     final boolean isFixed,

		     final double fixedValue,

		     final IPersistable data,

		     final FlowType ft)

	    throws IloException

    {

	this.cost = cost;

	this.co2 = co2;

	this.min = min;

	this.max = max;

	this.minPenalty = minPenalty;

	this.maxPenalty = maxPenalty;

	this.isFixed = isFixed;

	this.fixedValue = fixedValue;

	this.data = data;

	this.ft = ft;

	if (isFixed)

	{

	    // Both bounds equal fixedValue, so the solver cannot move this flow.
	    flow = cplex.numVar(fixedValue, fixedValue);

	}

	else

	{

	    // A lower bound of 0 keeps every non-fixed flow non-negative, and Double.MAX_VALUE works
	    // as no upper limit.
	    final IloNumVar f = cplex.numVar(0, Double.MAX_VALUE);

	    if (CPLEXOptimization.generateNames && name != null)

		f.setName("[" + name + "]");

	    flow = f;

	}

	// The shortfall slack is capped at min. For example, with min=10 and flow=7, the constraint
	// flow+minFlow>=10 needs minFlow>=3, which costs 3*minPenalty.
	if (minPenalty > 0 && min > 0)

	{

	    minFlow = cplex.numVar(0, min);

	    if (CPLEXOptimization.generateNames)

		minFlow.setName("[" + name + "_UNDER_MIN]");

	}

	if (maxPenalty > 0 && max > 0)

	{

	    // The excess slack has no upper limit, so any overshoot above max can be bought at
	    // maxPenalty per unit.
	    maxFlow = cplex.numVar(0, Double.MAX_VALUE);

	    if (CPLEXOptimization.generateNames)

		maxFlow.setName("[" + name + "_OVER_MAX]");

	}

    }

    public void addToObj(final CPLEXProblem prob, final CostType costType)

	    throws IloException

    {

	final IloCplex cplex = prob.cplex;

	// Maps F to V_LB, D to C_D and every other FlowType to P_C.
	final CLType clt = ft == FlowType.F ? CLType.V_LB

		: ft == FlowType.D ? CLType.C_D : CLType.P_C;

	// Zero coefficients add no term. Cost goes under the caller's costType, while CO2 always goes
	// under CostType.CO2.
	if (cost != 0)

	    prob.addToObj(costType, prob.cplex.prod(flow, cost));

	if (co2 != 0)

	    prob.addToObj(CostType.CO2, prob.cplex.prod(flow, co2));

	// If there is no slack but min>0, a hard lower bound is stored instead. Its link carries 1.1
	// for FlowType.D and 1 otherwise.
	if (minFlow != null)

	{

	    final IloNumExpr minExpr = cplex.sum(flow, minFlow);

	    cplex.addGe(minExpr, min);

	    prob.addToObj(CostType.PENALTY,

			  prob.cplex.prod(minPenalty, minFlow));

	}

	else if (min > 0)

	    prob.allConstraints.put(cplex.addGe(flow, min),

				    new ConstraintLink(clt, data,

						       ft == FlowType.D

								       ? 1.1

								       : 1));

	// Soft upper bound: flow-maxFlow<=max. For example, with max=20 and flow=25, maxFlow must be
	// at least 5. Without slack, a hard cap is added only when max>0 and max>=min.
	if (maxFlow != null)

	{

	    final IloNumExpr maxExpr = cplex.diff(flow, maxFlow);

	    cplex.addLe(maxExpr, max);

	    prob.addToObj(CostType.PENALTY,

			  prob.cplex.prod(maxPenalty, maxFlow));

	}

	else if (max >= min && max > 0)

	    prob.allConstraints.put(cplex.addLe(flow, max),

				    new ConstraintLink(clt, data,

						       ft == FlowType.D

								       ? 1.1

								       : 1));

	// Registers the fixed value as an equality in allConstraints, so it gets a ConstraintLink like
	// the other hard bounds.
	if (isFixed)

	    prob.allConstraints.put(cplex.addEq(flow, fixedValue),

				    new ConstraintLink(clt, data,

						       ft == FlowType.D

								       ? 1.1

								       : 1));

    }

}
