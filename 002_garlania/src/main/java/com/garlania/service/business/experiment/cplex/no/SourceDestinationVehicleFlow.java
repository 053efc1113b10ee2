/*
 * Models how many vehicles of one type travel a source-to-destination link in one period, and ties
 * that integer count to the product flows it carries. init stores the product flows and creates
 * the integer variable; addToObj, which does nothing before init and runs only once, then adds
 * per-vehicle transport and CO2 terms. It also constrains the product flows, converted into the
 * vehicle's capacity unit, to fit within vehicles times capacity, and for FTL to reach a minimum
 * load. For customer destinations with very small minimum demands the capacity constraint is
 * rescaled.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.path.TransportationPolicy;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.cplex.IloCplex;

import java.util.Set;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integer flow with wagons for FTL
 */
@Getter
public class SourceDestinationVehicleFlow {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceDestinationVehicleFlow.class);

    IloCplex cplex;

    TimePeriod period;
    ISourceData from;
    IDestinationData to;
    /**
     * Per-vehicle cost and CO2; addToObj multiplies them by the vehicle count.
     */
    double objCoeff, co2;
    /**
     * True only for the FTL policy, which enables the minimum load constraint.
     */
    boolean ftl;
    /**
     * Fraction of full capacity; 0.8 requires total flow of at least 0.8 times vehicles times
     * capacity.
     */
    double minLoad;
    VehicleType vehicleType;

    boolean inited = false;
    boolean addedToObjAlready = false;

    /**
     * Built in addToObj from productFlows.
     */
    IloNumExpr totalFlow;

    /**
     * How many times to use this link (number of vehicles)
     */
    IntFlowVar flowVar;

    private Set<SourceDestinationProductFlowVT> productFlows;

    public SourceDestinationVehicleFlow(IloCplex cplex, ISourceData from, IDestinationData to,
            double transportCost, double transportCO2, TransportationPolicy policy,
            double minLoad, VehicleType vehicleType, TimePeriod period) {

        this.cplex = cplex;
        this.from = from;
        this.co2 = transportCO2;
        this.to = to;
        this.period = period;

        this.objCoeff = transportCost;
        this.ftl = policy == TransportationPolicy.FTL;
        this.minLoad = minLoad;
        this.vehicleType = vehicleType;
    }

    public void init(Set<SourceDestinationProductFlowVT> productFlows) throws IloException {
        inited = true;
        // Every flow in this set must itself be initialised before addToObj reads its flowVar.
        this.productFlows = productFlows;

        flowVar = new IntFlowVar(cplex);

        String name = null;
        if (CPLEXOptimization.generateNames) {
            name = String.format("%s->%s_%s_%s", from.getName(), to.getName(), vehicleType.getName(),
                    period.getName());
        }
        flowVar.init(name);
    }

    public void addToObj(SinglePeriodProblem spp) throws IloException {
        if (!inited) {
            return;
        }

        if (addedToObjAlready) {
            LOGGER.warn("Doubling objective! Shouldn't happen.");
            return;
        }

        addedToObjAlready = true;
        CPLEXProblem prob = spp.prob;

        // Only positive coefficients add a term, so zero cost or CO2 leaves the objective
        // untouched.
        if (objCoeff > 0) {
            prob.addToObj(CostType.TRANSPORT, cplex.prod(flowVar.flow, objCoeff));
        }

        if (co2 > 0) {
            prob.addToObj(CostType.CO2, cplex.prod(flowVar.flow, co2));
        }

        // Constraint on flow
        IloNumExpr[] allFlows = new IloNumExpr[productFlows.size()];
        int i = 0;
        for (SourceDestinationProductFlowVT flow : productFlows) {
            // Each product flow is multiplied by the product's conversion factor to the vehicle's
            // capacity unit, so different products share one capacity sum; 10 units at factor 0.5
            // count as 5.
            allFlows[i++] = cplex.prod(flow.p.convertToUnit(vehicleType.getCapacityUnit()),
                    flow.flowVar.flow);
        }
        totalFlow = cplex.sum(allFlows);


        double capacity = vehicleType.getCapacity();

        // A zero or negative capacity is replaced by Double.MAX_VALUE, so the vehicle count places
        // no practical bound on flow.
        IloNumExpr capacityFlow =
                cplex.prod(flowVar.flow, capacity > 0 ? capacity : Double.MAX_VALUE);

        boolean scaledConstraint = false;

        // If customer, scale the capacity constraint for very small demands
        if (to instanceof CustomerData) {
            CustomerData toCustomer = (CustomerData) to;

            CustomerVars customerVars = spp.customersByPeriod.get(toCustomer);
            // Customers missing from customersByPeriod fall through to the unscaled constraint.
            if (null != customerVars) {
                // Smallest lower bound over all of the customer's integer flows; with no flows it
                // is Double.MAX_VALUE, which never triggers scaling.
                Double minDemand = customerVars.intFlowsByProducts.values().stream()
                        .flatMap(l -> l.stream().map(v -> v.min)).min(Double::compare)
                        .orElse(Double.MAX_VALUE);

                double threshold = 0.0001;

                // If min demand < t
                if (0 < minDemand && minDemand < threshold) {

                    // Scale by the order of magnitude of minDemand
                    double scaleFactor = 1 / Math.pow(10, Math.floor(Math.log10(minDemand)));

                    cplex.addLe(cplex.prod(totalFlow, scaleFactor),
                            cplex.prod(capacityFlow, scaleFactor));

                    scaledConstraint = true;
                }
            }
        }


        // Exactly one capacity constraint is added, scaled or not.
        if (!scaledConstraint) {
            cplex.addLe(totalFlow, capacityFlow);
        }


        // Min load constraint
        if (ftl && minLoad > 0) {
            cplex.addGe(totalFlow, cplex.prod(capacityFlow, minLoad));
        }
    }
}
