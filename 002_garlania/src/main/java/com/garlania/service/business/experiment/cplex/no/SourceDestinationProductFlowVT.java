/*
 * Holds the CPLEX flow variable for one product moving from a source to a destination along a path
 * in one period, and adds that flow's costs to a problem objective. The constructor only stores
 * endpoints, path and unit costs; init must run before addToObj, which otherwise does nothing.
 * init rescales the bounds, penalties and fixed value by the product unit and builds the FlowVar.
 * addToObj adds transport, in, out and tariff terms once; the tariff uses a price that defaults to
 * the manufacturing price unless a caller such as SupplierVars has assigned one first.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.path.PathData;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.cplex.IloCplex;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow of one product from a source to a destination along a path in a period.
 */
@Getter
public class SourceDestinationProductFlowVT implements LinearVarHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceDestinationProductFlowVT.class);

    IloCplex cplex;

    FlowVar flowVar;
    TimePeriod period;
    TimePeriod destinationPeriod;
    ISourceData from;
    IDestinationData to;
    Product p;
    LinearFlowConstraint lc;
    /**
     * -1 marks the price as unset; addToObj then derives it from the product's manufacturing
     * price, so any value assigned before addToObj wins.
     */
    double price = -1;
    double outCost, transportCost, co2, inCost;
    @Getter double tariff;
    /**
     * Chooses CUSTOMER_TARIFF instead of TARIFF as the cost type of the tariff term in addToObj.
     */
    boolean toCustomer = false;

    /**
     * Set by init; addToObj and SupplierVars skip flows where it is still false.
     */
    boolean inited = false;
    boolean addedToObjAlready = false;
    @Getter PathData path;
    private final MeasurementUnit productUnit;

    public SourceDestinationProductFlowVT(IloCplex cplex, ISourceData from, IDestinationData to,
            LinearFlowConstraint lc, PathData path, Product p, MeasurementUnit productUnit, double outCost, double transportCost,
            double co2, double inCost, TimePeriod period, TimePeriod destinationPeriod) {

        this.cplex = cplex;
        this.from = from;
        this.to = to;
        this.path = path;

        this.p = p;

        this.co2 = co2;

        this.period = period;

        this.outCost = outCost;
        this.transportCost = transportCost;

        this.destinationPeriod = destinationPeriod;

        this.inCost = inCost;
        this.productUnit = productUnit;
        this.lc = lc;
    }

    public void init(double min, double max, double minPenalty, double maxPenalty, boolean isFixed, double fixedValue)
            throws IloException {

        inited = true;
        // In product units, initial units are in product's measurement units
        double conversionCoefficient = 1 / p.convertToUnit(productUnit);

        flowVar = new FlowVar();

        // A null name is passed on unless CPLEX name generation is switched on.
        String name = null;
        if (CPLEXOptimization.generateNames) {
            name = String.format("%s->%s_%s_%s", from.getName(), to.getName(), p.getName(),
                    period.getName());
        }
        flowVar.init(cplex, name, transportCost, co2, min * conversionCoefficient,
                max * conversionCoefficient, minPenalty / conversionCoefficient,
                maxPenalty / conversionCoefficient, isFixed, fixedValue * conversionCoefficient,
                lc);
    }

    public void addToObj(CPLEXProblem prob) throws IloException {

        if (!inited) {
            return;
        }

        // A second call only logs a warning and returns, so no cost term is added twice.
        if (addedToObjAlready) {
            LOGGER.warn("Doubling objective! Shouldn't happen.");
            return;
        }

        addedToObjAlready = true;

        // Transport
        flowVar.addToObj(prob, CostType.TRANSPORT);
        // In and out
        prob.addToObj(CostType.IN, cplex.prod(flowVar.flow, inCost));
        prob.addToObj(CostType.OUT, cplex.prod(flowVar.flow, outCost));


        // If price is not yet set manually
        if (price == -1) {
            price = p.getMfgPrice()
                    * prob.scenario.getUnitConverter().convertUnits(1, p.getCostUnit(),
                            prob.cOpt.outputFinanceUnit);
        }

        // Tariff
        tariff = PersistableUtilities.getTariff(from.getLocation(), to.getLocation(),
                prob.scenario, p, period, price, prob.cOpt.outputFinanceUnit);

        // A zero or negative tariff adds no term.
        if (tariff > 0) {
            prob.addToObj(toCustomer ? CostType.CUSTOMER_TARIFF : CostType.TARIFF,
                    cplex.prod(flowVar.flow, tariff));
        }
    }

    @Override
    public IloNumExpr getVar() {
        // Null until init has created flowVar.
        return flowVar.flow;
    }
}
