/*
 * Sets up the CPLEX flows for one production policy: an output flow for the produced product and
 * one flow for each bill-of-materials component and by-product. Each of these flows is tied to the
 * output by a fixed ratio. init() must run before getVar() or addToObjective(), since both use
 * outFlow, which init() creates.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.simulation.production.ProductionPolicy;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloNumExpr;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class ProductionVars implements LinearVarHolder {

    Product product;
    BOM bom;
    double cost;
    double co2;
    double min;
    double max;
    double minPenalty;
    double maxPenalty;
    double amount;
    boolean isFixed;
    Map<Product, FlowVar> inFlowsByProducts = new HashMap<>();
    Map<Product, FlowVar> outSubFlowsByProducts = new HashMap<>();
    double fixedValue;
    FlowVar outFlow;
    private final ProductionPolicy pp;

    public ProductionVars(ProductionPolicy pp, Product product, SiteData data, BOM bom) {
        this.pp = pp;
        this.product = product;
        this.bom=bom;
    }

    public void init(CPLEXProblem prob, double cost, double co2, double min, double max, double minPenalty, double maxPenalty, boolean isFixed, double fixedValue, SiteData data) throws IloException {
        // The BOM and product come from the policy rather than from the constructor arguments, so
        // a policy's BOM drives the ratios.
        BOM bom = pp.getBom();
        Product product = pp.getProduct();
        this.co2 = co2;
        // Without a BOM, one unit of output is the reference quantity.
        this.amount = bom == null ? 1 : bom.getQuantity();
        this.cost = cost;
        this.min = min;
        this.max = max;
        this.minPenalty = minPenalty;
        this.maxPenalty = maxPenalty;
        this.isFixed = isFixed;
        this.fixedValue = fixedValue;

        outFlow = new FlowVar();
        String name = null;
        if(CPLEXOptimization.generateNames){
            name = data.getName() + "_" + product.getName() + "_PROD_OUT";
        }
        // Only the output flow carries the cost, CO2, limits and penalties; the component flows
        // are created with all of them at zero.
        outFlow.init(prob.cplex, name, cost, co2, min, max, minPenalty, maxPenalty,isFixed,fixedValue,pp);

        if (bom != null) {
            for (BOMString bs : bom.getComponents()) {
                String suffix = "_PROD_IN";
                initBomString(prob, data, bs, suffix,inFlowsByProducts);
            }
            for (BOMString bs : bom.getSubProducts()) {
                String suffix = "_PROD_OUT";
                initBomString(prob, data, bs, suffix,outSubFlowsByProducts);
            }
        }
    }

    /**
     * Links a component to the output by the ratio of their BOM quantities: out divided by amount
     * equals component divided by its quantity. For example, amount 2 and component quantity 6
     * give 12 component units for an output of 4. A repeated product replaces the earlier map
     * entry, but the constraint already added stays in the model.
     */
    private void initBomString(CPLEXProblem prob, SiteData data, BOMString bs, String suffix, Map<Product, FlowVar> inFlowsByProducts) throws IloException {
        FlowVar fv = new FlowVar();
        String fvName = null;
        if(CPLEXOptimization.generateNames) {
            fvName = "[" + data.getName() + "_" + bs.getProduct().getName() + suffix + "]";
        }
        fv.init(prob.cplex,fvName, 0d, 0d, 0d, 0d, 0d, 0d,false,0d,pp);
        inFlowsByProducts.put(bs.getProduct(), fv);
        IloConstraint ic = prob.cplex.addEq(
                prob.cplex.prod(outFlow.flow, 1d / amount),
                prob.cplex.prod(fv.flow, 1d / bs.getQuantity()));
        prob.allConstraints.put(ic,new ConstraintLink(CLType.C_EQ, pp));

    }

    public void addToObjective(CPLEXProblem prob) throws IloException {
        // Only the output flow contributes cost, under PRODUCTION.
        outFlow.addToObj(prob, CostType.PRODUCTION);
    }

    @Override
    public IloNumExpr getVar() {
        return outFlow.flow;
    }
}
