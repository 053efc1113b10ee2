/*
 * Builds the CPLEX storage variable for one product at one site in one period, together with its
 * stock limits. Construction stores the identifying data, init() stores the numeric limits and
 * penalties, start() creates the variables and constraints, and addToObjective() adds the penalty
 * terms. The calls must follow that order, because start() reads the fields set by init() and
 * addToObjective() reads the slack variables created by start().
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.TimePeriod;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import lombok.Getter;

/**
 * Only the storage constraints with zero penalty and the fixed-value equality are recorded in
 * allConstraints; the soft constraints are added to the model but not linked back.
 */
@Getter
public class ProductStorageVars implements LinearVarHolder {

    TimePeriod period;
    SiteData data;
    IloNumExpr openVar;
    IloNumExpr rhs;
    Product product;
    IloNumExpr storage;
    IloNumVar minStorage;
    IloNumVar safeStorage;
    IloNumVar maxStorage;
    double cost;
    double initStock;
    double min;
    double safe;
    double max;
    double minPenalty;
    double safePenalty;
    double maxPenalty;
    boolean isFixed;
    double fixedValue;
    IloNumExpr flowsVolume;
    IloNumExpr initVolume;
    IloNumExpr costExpression;

    private final LinearSiteConstraint lc;

    public ProductStorageVars(LinearSiteConstraint lc, Product product, SiteData data, TimePeriod period, IloNumExpr openVar){
        this.lc = lc;
        this.product = product;
        this.data = data;
        this.period = period;
        this.openVar=openVar;
    }

    public void init(double cost, double initStock, double min, double safe, double max, double minPenalty, double safePenalty, double maxPenalty, boolean isFixed, double fixedValue) throws IloException {
        this.cost = cost;
        this.initStock = initStock;
        this.min = min;
        this.safe = safe;
        this.max = max;
        this.minPenalty = minPenalty;
        this.safePenalty = safePenalty;
        this.maxPenalty = maxPenalty;
        this.isFixed = isFixed;
        this.fixedValue = fixedValue;
    }

    public void start(CPLEXProblem prob) throws IloException {
        IloCplex cplex = prob.cplex;
        // Every bound is multiplied by rhs, so when the site's open variable is 0 the bounds
        // collapse to 0. Without an open variable, rhs is a variable fixed to 1 and the bounds
        // apply unscaled, e.g. min 10 gives storage of at least 10.
        rhs=openVar==null?cplex.numVar(1,1):openVar;
        //Limits
        if (isFixed) {
            storage = cplex.numVar(fixedValue, fixedValue);
            // The value is fixed twice, by the variable's bounds and by an explicit equality, and
            // the equality is the one tagged V_EQ for lookup.
            prob.allConstraints.put(cplex.addEq(storage, fixedValue), new ConstraintLink(CLType.V_EQ,lc));
        } else {
            IloNumVar st = cplex.numVar(0, Double.MAX_VALUE);
            if(CPLEXOptimization.generateNames){
                String name = "[" + data.getName() + "_" + product.getName() + "_"+ period.getName() + "_STORAGE]";
                st.setName(name);
            }
            storage = st;
        }
        // A non-positive min creates neither a hard bound nor a slack variable, whatever its
        // penalty.
        if (min > 0) {
            if (minPenalty == 0) {
                prob.allConstraints.put(cplex.addGe(storage, cplex.prod(rhs,min)), new ConstraintLink(CLType.C_LB,lc));
            } else {
                // The shortfall is capped at min, so storage plus minStorage can reach min only
                // when storage itself is at least 0.
                minStorage = cplex.numVar(0, min);
                if(CPLEXOptimization.generateNames){
                    minStorage.setName("[" + data.getName() + "_" + product.getName() +"_STORAGE_UNDER_MIN]");
                }
            }
        }
        // Unlike min and max, the safety level is gated only by its penalty, so a zero safe value
        // with a penalty still creates a variable.
        if (safePenalty != 0) {
            safeStorage = cplex.numVar(0, safe);
            if(CPLEXOptimization.generateNames){
                safeStorage.setName("[" + data.getName() + "_" + product.getName() + "_STORAGE_UNDER_SAFE]");
            }
        }
        if (max > 0) {
            if (maxPenalty == 0) {
                prob.allConstraints.put(cplex.addLe(storage, cplex.prod(rhs,max)), new ConstraintLink(CLType.C_UB,lc));
            } else {
                maxStorage = cplex.numVar(0, Double.MAX_VALUE);
                if(CPLEXOptimization.generateNames){
                    maxStorage.setName("[" + data.getName() + "_" + product.getName() + "_STORAGE_OVER_MAX]");
                }
            }
        }

        // The soft constraints are added only after all variables exist, each one using the same
        // rhs scaling as the hard bounds.
        if (minStorage != null) {
            IloNumExpr minExpr = cplex.sum(storage, minStorage);
            cplex.addGe(minExpr, cplex.prod(rhs,min));
        }

        if (safeStorage != null) {
            IloNumExpr minExpr = cplex.sum(storage, safeStorage);
            cplex.addGe(minExpr, cplex.prod(rhs,safe));
        }

        if (maxStorage != null) {
            IloNumExpr maxExpr = cplex.diff(storage, maxStorage);
            cplex.addLe(maxExpr, cplex.prod(rhs,max));
        }
    }

    public void addToObjective(CPLEXProblem prob) throws IloException {
        if (minStorage != null) {
            prob.addToObj(CostType.PENALTY, prob.cplex.prod(minPenalty, minStorage));
        }
        if (safeStorage != null) {
            prob.addToObj(CostType.PENALTY, prob.cplex.prod(safePenalty, safeStorage));
        }

        if (maxStorage != null) {
            prob.addToObj(CostType.PENALTY, prob.cplex.prod(maxPenalty, maxStorage));
        }

    }

    @Override
    public IloNumExpr getVar() {
        return storage;
    }
}
