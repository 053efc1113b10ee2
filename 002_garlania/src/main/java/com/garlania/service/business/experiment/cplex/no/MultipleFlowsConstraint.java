/*
 * Aggregates many source-destination-product flows over one or more periods into a single variable
 * that carries min/max/fixed bounds. The calls must come in order. The constructor creates the
 * variable and its bound constraints. init then walks periods, flattened sources, destinations and
 * products, summing every initialised flow into flowExpr through addFlow. addToObj finally ties
 * flowExpr to the variable and adds the penalties. Calling addToObj before init ties the variable
 * to an empty sum.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**

 * Holds min/max fixed constraints of flow over source and destination.<br>

 * 1) Too much flows over source<br>

 * 2) Too little flows over source

 */

public class MultipleFlowsConstraint implements LinearVarHolder

{

    private static final Logger LOGGER = LoggerFactory

	    .getLogger(MultipleFlowsConstraint.class);

    ATimePeriod period;

    CPLEXProblem prob;

    ISourceData source;

    IDestinationData destination;

    AProduct product;

    double min, max;

    double minPenalty, maxPenalty;

    /**
     * Sum of the unit-converted member flows; it starts as an empty expression.
     */
    IloNumExpr flowExpr;

    IloNumExpr flow;

    IloNumVar maxFlow, minFlow;

    boolean isFixed;

    double fixedValue;

    MeasurementUnit productUnit;

    Scenario scenario;

    LinearFlowConstraint lfc;

    public MultipleFlowsConstraint(final ATimePeriod period, final CPLEXProblem prob,

				   final ISourceData source,

				   final IDestinationData destination,

				   final AProduct product,

				   final MeasurementUnit pME,

				   final double min,

				   final double max,

				   final double minPenalty,

				   final double maxPenalty,

				   final boolean isFixed,

				   final double fixedValue,

				   final Scenario scenario,

				   final LinearFlowConstraint lc)

	    throws IloException

    {

	this.period = period;

	this.prob = prob;

	final IloCplex cplex = prob.cplex;

	this.source = source;

	this.destination = destination;

	this.product = product;

	this.min = min;

	this.max = max;

	this.minPenalty = minPenalty;

	this.maxPenalty = maxPenalty;

	this.isFixed = isFixed;

	this.fixedValue = fixedValue;

	this.scenario = scenario;

	this.productUnit = pME;

	this.lfc = lc;

	flowExpr = cplex.numExpr();

	// A fixed aggregate is pinned by equal bounds; otherwise it is non-negative with no practical
	// upper limit.
	flow = isFixed ? cplex.numVar(fixedValue, fixedValue)

		: cplex.numVar(0, Double.MAX_VALUE);

	// With no penalty, the lower bound is hard and is added only if min>0. With a penalty, the
	// slack is capped at min, so a min of 0 leaves the slack at [0,0].
	if (minPenalty == 0)

	{

	    if (min > 0)

		prob.allConstraints.put(cplex.addGe(flow, min),

					new ConstraintLink(CLType.V_LB, lfc));

	}

	else

	{

	    minFlow = cplex.numVar(0, min);

	    cplex.addGe(cplex.sum(flow, minFlow), min);

	}

	// With no penalty, a hard cap is added only when max>0 and max>=min; max<min is only logged at
	// debug level and adds no cap. With a penalty, flow-maxFlow<=max.
	if (maxPenalty == 0)

	{

	    if (max > 0)

		if (max >= min)

		{

		    cplex.addLe(flow, max);

		    prob.allConstraints.put(cplex.addLe(flow, max),

					    new ConstraintLink(CLType.V_UB, lfc));

		}

		else

		{

		    LOGGER.debug(

				 "Incorrect constraint for {}, {}: max ({}) < min ({})!",

				 source, product, max, min);

		}

	}

	else

	{

	    maxFlow = cplex.numVar(0, Double.MAX_VALUE);

	    cplex.addLe(cplex.diff(flow, maxFlow), max);

	}

    }

    /**
     * Null flows are skipped. Each flow is scaled by p.convertToUnit(productUnit) before it is
     * added, so a factor of 0.5 on a flow of 8 adds 4.
     */
    void addFlow(final Product p, final IloNumExpr flow)

	    throws IloException

    {

	if (flow == null)

	    return;

	flowExpr = prob.cplex.sum(flowExpr,

				  prob.cplex.prod(

						  p.convertToUnit(productUnit),

						  flow));

    }

    /**
     * The equality that makes the aggregate variable equal to the summed flows is always
     * registered, under CLType.C_EQ. Slack penalties are added only for the slacks the constructor
     * created.
     */
    void addToObj(final CPLEXProblem prob)

	    throws IloException

    {

	prob.allConstraints.put(prob.cplex.addEq(flowExpr, flow),

				new ConstraintLink(CLType.C_EQ, lfc));

	if (isFixed)

	    prob.allConstraints.put(prob.cplex.addEq(fixedValue, flow),

				    new ConstraintLink(CLType.C_EQ, lfc));

	if (minFlow != null)

	    prob.addToObj(CostType.PENALTY,

			  prob.cplex.prod(minPenalty, minFlow));

	if (maxFlow != null)

	    prob.addToObj(CostType.PENALTY,

			  prob.cplex.prod(maxPenalty, maxFlow));

    }

    void init()

	    throws IloException

    {

	// Each TimePeriod from period.list() is looked up in prob.probByPeriods to reach that period's
	// sources.
	for (final TimePeriod tp : period.list())

	{

	    final SinglePeriodProblem spp = prob.probByPeriods.get(tp);

	    for (final ISourceData sd : getFlatSites())

	    {

		// Excluded sources and destinations contribute nothing.
		if (sd.isExcluded())

		    continue;

		for (final IDestinationData dd : getFlatDestinations())

		{

		    if (dd.isExcluded())

			continue;

		    final ILinearSource ls = spp.sourcesByPeriod.get(sd);

		    if (ls != null)

		    {

			for (final Product productLC : product.list())

			{

			    // An empty vehicle-type list takes flows of every vehicle type; otherwise only the
			    // listed types count. In both cases a flow counts only if inited is true.
			    if (lfc.getVehicleTypes().size() == 0)

			    {

				final Map<VehicleType, SourceDestinationProductFlowVT> flows = ls.getOutFlow(dd, productLC);

				if (flows == null)

				    continue;

				for (final SourceDestinationProductFlowVT sdpf : flows

						.values())

				    if (sdpf != null && sdpf.inited)

					addFlow(productLC, sdpf.flowVar.flow);

			    }

			    else

			    {

				for (final VehicleType vt : lfc.getVehicleTypes())

				{

				    final Map<VehicleType, SourceDestinationProductFlowVT> flows = ls.getOutFlow(dd, productLC);

				    if (flows == null)

					continue;

				    final SourceDestinationProductFlowVT sdpf = flows

						    .get(vt);

				    if (sdpf != null && sdpf.inited)

					addFlow(productLC, sdpf.flowVar.flow);

				}

			    }

			} /* end of for product */

		    }

		} /* end of for destinations */

	    } /* end of for sources */

	} /* end of for list of periods */

    }

    private List<ISourceData> getFlatSites()

    {

	return PersistableUtilities.getFlatSourcesList(source);

    }

    private List<IDestinationData> getFlatDestinations()

    {

	return PersistableUtilities.getFlatDestinationsList(destination);

    }

    /**
     * Returns the aggregate variable, not flowExpr.
     */
    @Override

    public IloNumExpr getVar() {

	return flow;

    }

}
