/*
 * Models an aggregate stock limit for one product, or a group of products, summed over every
 * non-excluded site under a source and every time period in a period range. The constructor
 * creates one storage variable with hard bounds or penalised slack variables taken from a
 * LinearSiteConstraint. init() then scans the per-period site storages and feeds each one through
 * addFlow into storageExpr. addToObj() ties that sum to the storage variable and adds the slack
 * penalties, so it must run after init(), or the equality covers an empty sum.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleStoragesConstraint implements LinearVarHolder {
    private final static Logger LOGGER = LoggerFactory.getLogger(MultipleStoragesConstraint.class);

    ATimePeriod period;
    CPLEXProblem prob;
    ISourceData source;
    AProduct product;
    double min;
    double safe;
    double max;
    double minPenalty;
    double safePenalty;
    double maxPenalty;
    /**
     * Running weighted sum of the per-site storage expressions; it starts empty and is extended
     * only by addFlow.
     */
    IloNumExpr storageExpr;
    IloNumExpr storage;
    IloNumVar minStorage;
    IloNumVar safeStorage;
    IloNumVar maxStorage;
    boolean isFixed;
    double fixedValue;
    MeasurementUnit productUnit;
    Scenario scenario;
    LinearSiteConstraint lsc;

    public MultipleStoragesConstraint(ATimePeriod period, CPLEXProblem prob, ISourceData source, AProduct product, LinearSiteConstraint lsc, Scenario scenario) throws IloException {
        this.period = period;
        this.prob = prob;
        this.lsc = lsc;
        IloCplex cplex = prob.cplex;
        this.source = source;
        this.product = product;
        this.min = lsc.getMinStock();
        this.safe = lsc.getSafetyStock();
        this.max = lsc.getMaxStock();
        this.minPenalty = lsc.getStockDownPenalty();
        this.safePenalty = lsc.getSafetyPenalty();
        this.maxPenalty = lsc.getStockUpPenalty();
        this.isFixed = lsc.isFixed();
        this.fixedValue = lsc.getFixedValue();
        this.scenario = scenario;
        this.productUnit = lsc.getProductUnit();
        storageExpr = cplex.numExpr();
        //Limit
        if (isFixed) {
            // A fixed constraint pins the aggregate storage to exactly fixedValue through the
            // variable's own bounds.
            storage = cplex.numVar(fixedValue, fixedValue);
        } else {
            storage = cplex.numVar(0, Double.MAX_VALUE);
        }
        // With zero penalty the minimum is a hard lower bound, and it is skipped when min is not
        // positive; otherwise minStorage absorbs the shortfall, e.g. min 10 and storage 7 force
        // minStorage to at least 3.
        if (minPenalty == 0) {
            if (min > 0) {
                prob.allConstraints.put(cplex.addGe(storage, min), new ConstraintLink(CLType.C_LB, lsc));
            }
        } else {
            minStorage = cplex.numVar(0, min);
            cplex.addGe(cplex.sum(storage, minStorage), min);
        }
        // The safety level has only a soft form, so it is modelled only when it carries a penalty.
        if (safePenalty != 0) {
            safeStorage = cplex.numVar(0, safe);
            cplex.addGe(cplex.sum(storage, safeStorage), safe);
        }
        if (maxPenalty == 0) {
            if (max > 0) {
                // A hard maximum below the minimum is only logged and no upper bound is added,
                // which leaves the minimum in force alone.
                if (max >= min) {
                    prob.allConstraints.put(cplex.addLe(storage, max), new ConstraintLink(CLType.C_UB, lsc));
                } else {
                    LOGGER.debug("Incorrect constraint for {}, {}: max ({}) < min ({})!",new Object[]{source, product, max, min});
                }
            }
        } else {
            // maxStorage measures the overshoot, e.g. max 50 and storage 56 force maxStorage to at
            // least 6.
            maxStorage = cplex.numVar(0, Double.MAX_VALUE);
            cplex.addLe(cplex.diff(storage, maxStorage), max);
        }
    }

    /**
     * Looks up each period's sub-problem and each flattened site's SiteVars; sites without vars
     * and products without storage vars are skipped rather than failing.
     */
    void init() throws IloException {
        for (TimePeriod tp : period.list()) {
            SinglePeriodProblem spp = prob.probByPeriods.get(tp);
            for (ISourceData sd : getFlatSites()) {
                if (!sd.isExcluded()) {
                    SiteVars sv = spp.sitesByPeriod.get(sd);
                    if (sv != null) {
                        for (Product p : product.list()) {
                            ProductStorageVars psv = sv.storages.get(p);
                            if (psv != null) {
                                addFlow(p, psv.storage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts each product's storage into productUnit before summing, e.g. a factor of 0.5 adds
     * 0.5 times that storage.
     */
    void addFlow(Product p, IloNumExpr storage) throws IloException {
        if (storage == null) {
            return;
        }
        storageExpr = prob.cplex.sum(storageExpr, prob.cplex.prod(p.convertToUnit(productUnit), storage));
    }

    void addToObj(CPLEXProblem prob) throws IloException {
        // This equality is what links the aggregate variable to the actual site storages; without
        // it the bounds set in the constructor constrain nothing real.
        prob.allConstraints.put(prob.cplex.addEq(storageExpr, storage), new ConstraintLink(CLType.C_EQ, lsc));
        if (isFixed) {
            prob.allConstraints.put(prob.cplex.addEq(fixedValue, storage), new ConstraintLink(CLType.V_EQ, lsc));
        }
        if (minStorage != null) {
            // The shortfall below min is weighted by minPenalty minus safePenalty, e.g. 8 minus 3
            // gives 5 per unit.
            prob.addToObj(CostType.PENALTY, prob.cplex.prod(minPenalty - safePenalty, minStorage));
        }
        if (safeStorage != null) {
            prob.addToObj(CostType.PENALTY, prob.cplex.prod(safePenalty, safeStorage));
        }
        if (maxStorage != null) {
            prob.addToObj(CostType.PENALTY, prob.cplex.prod(maxPenalty, maxStorage));
        }
    }

    private List<ISourceData> getFlatSites() {
        return PersistableUtilities.getFlatSourcesList(source);
    }

    @Override
    public IloNumExpr getVar() {
        return storage;
    }
}
