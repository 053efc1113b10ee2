/*
 * Holds one supplier's variables for a period: the outgoing product flows, a per-unit supply cost
 * for each product, and the objective and open/close terms. addOutFlow registers each flow and
 * fixes the product's unit cost the first time it appears, so it must run for all flows before
 * addToObj reads costs and outFlows. The unit cost is the manufacturing price in the output
 * finance unit, replaced by the first matching sale batch's price. When changeState exists,
 * addToObj prices opening or closure from the supplier's initial state and ties all outgoing flow
 * to openVar with a big-M bound or an indicator constraint.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.batch.SaleBatch;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.cplex.IloCplex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

public class SupplierVars extends FacilityVars implements ILinearSource {

    SupplierData data;

    /**
     * Keyed by destination and product, then by the vehicle type of the flow's path; a flow with
     * the same three keys replaces the earlier one.
     */
    @Getter
    Table<IDestinationData, Product, Map<VehicleType, SourceDestinationProductFlowVT>> outFlows =
            HashBasedTable.create();


    @Getter
    Map<Product, Double> costs = new HashMap<>();

    public SupplierVars(TimePeriod period, Scenario scenario, SupplierData data, IloNumExpr openVar,
            IloNumExpr changeState) {
        this.period = period;
        this.scenario = scenario;
        this.data = data;
        this.openVar = openVar;
        this.changeState = changeState;
    }

    @Override
    public Map<VehicleType, SourceDestinationProductFlowVT> getOutFlow(IDestinationData dd,
            Product p) {
        return outFlows.get(dd, p);
    }

    @Override
    public boolean allowed(Product p) {
        // Every product is accepted from a supplier.
        return true;
    }

    @Override
    public void addOutFlow(SourceDestinationProductFlowVT sdpf, CPLEXProblem prob) {
        Map<VehicleType, SourceDestinationProductFlowVT> pfv =
                outFlows.get(sdpf.to, sdpf.p);

        if (pfv == null) {
            pfv = new HashMap<>();
            outFlows.put(sdpf.to, sdpf.p, pfv);
        }

        pfv.put(sdpf.path.getVehicleType(), sdpf);

        // Only the flow that first brings a product computes its cost and gets that cost as its
        // price; later flows of that product keep their own price.
        if (costs.get(sdpf.p) == null) {
            // Cost for unit of product
            double cost = sdpf.p.getMfgPrice() * data.getScenario().getUnitConverter()
                    .convertUnits(1, sdpf.p.getCostUnit(), prob.cOpt.outputFinanceUnit);

            // If there's a sale batch, use its price
            SaleBatch sb = getSaleBatch(data, sdpf.p);
            // A sale batch price, converted from its own cost unit, overrides the manufacturing
            // price.
            if (sb != null) {
                cost = sb.getPricePerUnit() * data.getScenario().getUnitConverter().convertUnits(1,
                        sb.getCostUnit(), prob.cOpt.outputFinanceUnit);
            }

            costs.put(sdpf.p, cost);

            sdpf.price = cost;
        }
    }

    @Override
    public void addToObj(CPLEXProblem prob) throws IloException {
        // Cost
        for (Map.Entry<Product, Double> e : costs.entrySet()) {

            // column(product) yields the vehicle maps of every destination for that product.
            for (Map<VehicleType, SourceDestinationProductFlowVT> map : outFlows.column(e.getKey())
                    .values()) {

                for (SourceDestinationProductFlowVT sdpf : map.values()) {

                    // Flows never initialised have no variable and are skipped.
                    if (sdpf.inited && sdpf.flowVar != null) {
                        prob.addToObj(CostType.SUPPLY, prob.cplex.prod(e.getValue(), sdpf.flowVar.flow));
                    }
                }
            }
        }

        // Other fixed cost per day
        FacilityExpense otherCostFacilityExpense =
                PersistableUtilities.getCostInCostUnit(this.data,
                        FacilityExpenseType.FACILITY_EXPENSE_OTHER_COST, this.scenario, this.period,
                        prob.cOpt.outputFinanceUnit, prob.cOpt.DAY);

        // Negative or zero values become 0; the daily cost is multiplied by getDays() and openVar
        // below.
        double otherCost = otherCostFacilityExpense.getValue() > 0.0
                ? otherCostFacilityExpense.getValue()
                : 0;

        FacilityCO2 otherFacilityCO2 = PersistableUtilities.getFacilityCO2(this.data,
                FacilityExpenseType.CO2_FROM_FACILITY_FROM_OTHER_CAUSE, this.scenario, this.period,
                prob.cOpt.outputVolumeUnit, prob.cOpt.DAY);

        // The CO2 value is divided by the coefficient between its own time unit and a day;
        // non-positive values become 0.
        double otherCO2 = otherFacilityCO2.getValue() > 0.0
                ? otherFacilityCO2.getValue() / this.scenario.getUnitConverter()
                        .getUnitsConversionCoefficient(otherFacilityCO2.getTimeUnit(),
                                prob.cOpt.DAY)
                : 0;

        prob.addToObj(CostType.FIXED, prob.cplex.prod(openVar, otherCost * getDays()));
        prob.addToObj(CostType.CO2, prob.cplex.prod(openVar, otherCO2 * getDays()));

        // Opening/closing cost
        if (this.changeState != null) {
            // An initially open supplier prices changeState as a closure, any other supplier as an
            // opening.
            if (this.data.isInitiallyOpened()) {
                // Close
                double closureCost = PersistableUtilities.getCostInCostUnit(data,
                        FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST, scenario, period,
                        prob.cOpt.outputFinanceUnit, prob.cOpt.DAY).getValue();

                double closureCO2 = PersistableUtilities.getFacilityCO2(data,
                        FacilityExpenseType.CO2_FROM_FACILITY_FROM_FACILITY_CLOSURE, scenario,
                        period, prob.cOpt.outputVolumeUnit, prob.cOpt.DAY).getValue();

                prob.addToObj(CostType.CLOSE, prob.cplex.prod(changeState, closureCost));
                prob.addToObj(CostType.CO2, prob.cplex.prod(changeState, closureCO2));

            } else {
                // Open
                double openingCost = PersistableUtilities.getCostInCostUnit(data,
                        FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST, scenario, period,
                        prob.cOpt.outputFinanceUnit, prob.cOpt.DAY).getValue();

                double openingCO2 = PersistableUtilities.getFacilityCO2(data,
                        FacilityExpenseType.CO2_FROM_FACILITY_FROM_FACILITY_OPENING, scenario,
                        period, prob.cOpt.outputVolumeUnit, prob.cOpt.DAY).getValue();

                prob.addToObj(CostType.OPEN, prob.cplex.prod(changeState, openingCost));
                prob.addToObj(CostType.CO2, prob.cplex.prod(changeState, openingCO2));
            }

            // If not used, force to close
            IloCplex cplex = prob.cplex;


            // Sum of every initialised outgoing flow, or the constant 0 when there are none.
            IloNumExpr sumOutFlowExpr = outFlows.values().stream()
                    .flatMap(e -> e.values().stream()
                            .filter(v -> v.inited && null != v.flowVar)
                            .map(v -> v.flowVar.flow))
                    // Accumulator
                    .reduce(prob.sumExpressions).orElse(cplex.constant(0));

            // Big-M formulation
            if (prob.useBigM) {

                // Adds the per-product bigMs over all initialised flows, counting 0 for products
                // without one. Example: two flows with bigMs 100 and 50 give 150, so the bound is
                // 450 times openVar.
                Double bigM = outFlows.values().stream()
                        .flatMap(e -> e.values().stream()
                                .filter(v -> v.inited && null != v.flowVar).map(v -> prob.bigMs
                                        .getOrDefault(v.p, 0.0)))
                        .reduce(Double::sum).orElse(0.0);

                // The constraint is recorded with a C_UB link to this supplier's data.
                prob.allConstraints.put(
                        cplex.addLe(sumOutFlowExpr, cplex.prod(3 * bigM, openVar)),
                        new ConstraintLink(CLType.C_UB, data));
            } else {
                // If closed, no flow from source
                IloConstraint ifZeroThen =
                        cplex.ifThen(cplex.eq(openVar, 0), cplex.eq(sumOutFlowExpr, 0));
                cplex.add(ifZeroThen);
                prob.allConstraints.put(ifZeroThen, new ConstraintLink(CLType.C_UB, data));
            }
        }
    }

    @Override
    public ISourceData getSourceData() {
        return data;
    }


    public SaleBatch getSaleBatch(ISourceData source, Product p) {

        // Batches come from the scenario including parents, kept when their source contains this
        // facility and their product equals p; the first in list order is returned, or null when
        // none match.
        List<SaleBatch> batches =
                source.getScenario().getPersistablesInclParentFilterExcluded(SaleBatch.class)
                        .stream().filter(b -> PersistableUtilities
                                .isFlatFacilitiesContains(b.getSource(), source))
                        .filter(b -> b.getProduct().equals(p)).collect(Collectors.toList());

        if (batches.size() > 0) {
            return batches.get(0);
        }

        return null;
    }

    @Override
    ISourceData getData() {
        return data;
    }
}
