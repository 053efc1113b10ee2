package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.period.TimePeriod;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The Class CustomerVars stores customer decision variables related to
 * customers flows
 */
@Getter
@Slf4j
public class CustomerVars implements ILinearDestination {
	/** Customer associated with this class. */
	CustomerData data;

	/** Flows from source to customer, group by product. */
	Map<Product, List<FlowVar>> intFlowsByProducts = new HashMap<>();

	/**
	 * Incoming flows from production for this customer for this product
	 */
	Table<ISourceData, Product, List<SourceDestinationProductFlowVT>> inFlows = HashBasedTable.create();

	/**
	 * Instantiates a new customer vars.
	 *
	 * @param data
	 *            data for customer
	 */
	public CustomerVars(CustomerData data) {
		super();
		this.data = data;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see ILinearDestination#allowed(Product )
	 */
	@Override
	public boolean allowed(Product p) {
		// True only after addCustomerInFlow has registered a demand flow for the product. Demand
		// flows must therefore be added before addInFlow is called.
		return intFlowsByProducts.containsKey(p);
	}

	/**
	 * Adds the in flow from production company.
	 *
	 * @param sdpf
	 *            the sdpf
	 */
	@Override
	public void addInFlow(SourceDestinationProductFlowVT sdpf) {
		List<FlowVar> intFlowList = intFlowsByProducts.get(sdpf.p);
		// Incoming flows for a product this customer has no demand flow for are dropped, and sdpf
		// is left unchanged.
		if (intFlowList == null || intFlowList.isEmpty()) {
			return;
		}
		List<SourceDestinationProductFlowVT> list = inFlows.get(sdpf.from, sdpf.p);
		if (list == null) {
			list = new ArrayList<>();
			inFlows.put(sdpf.from, sdpf.p, list);
		}
		list.add(sdpf);
		// The price is taken from the first demand flow of the product. If flows for several
		// periods have different costs, only the first one is used.
		sdpf.price = intFlowList.get(0).cost;
		sdpf.toCustomer = true;
	}

	/**
	 * Adds a customer demand flow for the given product.
	 *
	 * @param cplex
	 *            new ilo cplex
	 * @param dd
	 *            new demand data
	 * @param cost
	 *            new double
	 * @param min
	 *            new double
	 * @param max
	 *            new double
	 * @param minPenalty
	 *            new double
	 * @param maxPenalty
	 *            new double
	 * @param isFixed
	 *            new boolean
	 * @param fixedValue
	 *            new double
	 * @param timePeriod
	 *            new time period
	 * @param product
	 *            new product
	 * @throws IloException
	 *             the ilo exception
	 */
	public void addCustomerInFlow(IloCplex cplex, DemandData dd, double cost, double min, double max, double minPenalty,
			double maxPenalty, boolean isFixed, double fixedValue, TimePeriod timePeriod, Product product)
			throws IloException {

		FlowVar fv = new FlowVar();
		String name = null;
		if (CPLEXOptimization.generateNames) {
			name = data.getName() + "_" + dd.getProduct().getName() + "_" + timePeriod.getName() + "_IN";
		}
		fv.init(cplex, name, cost, 0, min, max, minPenalty, maxPenalty, isFixed, fixedValue, dd, FlowType.D);

		// One list per product collects the demand flows of every period, and each call appends to
		// it.
		List<FlowVar> list = intFlowsByProducts.computeIfAbsent(product, k -> new ArrayList<>());
		list.add(fv);
	}

	/**
	 * Adds the to obj.
	 *
	 * @param prob
	 *            the prob
	 * @throws IloException
	 *             the ilo exception
	 */
	@Override
	public void addToObj(CPLEXProblem prob) throws IloException {
		// add customer flows to obj function as revenue
		for (Entry<Product, List<FlowVar>> e : intFlowsByProducts.entrySet()) {
			e.getValue().forEach(flowVar -> {
				try {
					flowVar.addToObj(prob, CostType.REVENUE);
				} catch (IloException ex) {
					// A flow that fails here is logged and skipped, and the remaining flows are
					// still added to the objective.
					log.error(ex.getMessage(), ex);
				}
			});

			// Builds one balance constraint per product. The sum of initialized incoming flows
			// must equal the sum of the customer's demand flows over all periods. Flows with
			// inited false are left out.
			IloNumExpr exprIn = prob.cplex.numExpr();
			@SuppressWarnings("unchecked")
			Collection<List<SourceDestinationProductFlowVT>> listCollection = (Collection<List<SourceDestinationProductFlowVT>>) inFlows
					.column(e.getKey()).values();

			for (List<SourceDestinationProductFlowVT> list : listCollection) {
				for (SourceDestinationProductFlowVT sdpf : list) {
					if (sdpf.inited) {
						exprIn = prob.cplex.sum(exprIn, sdpf.flowVar.flow);
					}
				}
			}

			IloNumExpr exprInt = prob.cplex.numExpr();
			for (FlowVar var : e.getValue()) {
				exprInt = prob.cplex.sum(exprInt, var.flow);
			}

			ConstraintLink cl = new ConstraintLink(CLType.C_LB, data);
			cl.setWeight(0.5);
			prob.allConstraints.put(prob.cplex.addEq(exprIn, exprInt), cl);
		}

	}

}
