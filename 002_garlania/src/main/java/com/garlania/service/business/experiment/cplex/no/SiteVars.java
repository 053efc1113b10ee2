/*
 * Builds the CPLEX variables, constraints and objective terms of one site for one time period, and
 * links them to the same site's variables from the previous period. The constructor turns the
 * site's carrying cost and carrying CO2 into per-period rates. addStorage, addProduction and the
 * BOM helper then create one ProductStorageVars per product. Only products that already have a
 * storage accept flows through addInFlow and addOutFlow. addToObj runs last: for each stored
 * product it writes a stock balance equation over previous stock, initial stock, transport flows
 * and production, prices stock by start level plus half the change, and ties everything to the
 * open variable when the site can change state.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.cplex.IloCplex;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Decision variables linked to a site.
 */
@Getter
public class SiteVars extends FacilityVars implements ILinearStorage {

	/** period of time */
	TimePeriod period;
	/** scenario on which the problem is created */
	Scenario scenario;
	/** Problem it is created for */
	CPLEXProblem prob;
	/** Data relative to the source */
	SiteData data;
	/** variables of this site for the previous period */
	SiteVars prevPeriod;
	/** storage cost for one discretized unit of product per period */
	double storageCost;
	/** storage CO2 emissions for one discretized unit of product per period */
	double storageCO2;
	/** Expression linked to all input flows of a product */
	Map<Product, IloNumExpr> inFlowsExpr = new HashMap<>();
	/** Expression linked to all output flows of a product */
	Map<Product, IloNumExpr> outFlowsExpr = new HashMap<>();
	/** Input flows where we can put different flows on the same path */
	Table<ISourceData, Product, List<SourceDestinationProductFlowVT>> inFlows = HashBasedTable.create();
	/** Output flows where we can put different flows on the same path */
	Table<IDestinationData, Product, Map<VehicleType, SourceDestinationProductFlowVT>> outFlows = HashBasedTable
			.create();
	/** storage decision of a site for a product */
	Map<Product, ProductStorageVars> storages = new HashMap<>();
	/** production decision of a site for a product */
	Map<Product, List<ProductionVars>> productions = new HashMap<>();
	/** quantity of raw materials of a site */
	Map<Product, List<ProductionVars>> rawMats = new HashMap<>();
	/** quantity of sub-products materials of a site */
	Map<Product, List<ProductionVars>> subProds = new HashMap<>();
	/** storage cost expression for the site */
	IloNumExpr storageCostExpr;
	/** unit for the storing cost */
	MeasurementUnit storingCostUnit;
	/** unit for the storing CO2 emissions */
	MeasurementUnit storingCO2Unit;

	/**
	 * prevPeriod may be null for the first period; changeState may be null, and then addToObj adds
	 * no opening, closure or open-link terms.
	 */
	public SiteVars(Scenario scenario, CPLEXProblem prob, TimePeriod period, SiteData data, IloNumExpr openVar,
			IloNumExpr changeState, SiteVars prevPeriod) {
		this.scenario = scenario;
		this.prob = prob;
		this.period = period;
		this.data = data;
		this.openVar = openVar;
		this.changeState = changeState;
		this.prevPeriod = prevPeriod;

		// The carrying cost becomes a daily rate times the period length; e.g. if converting one
		// of the expense's time units into days gives 7, a value of 70 becomes 10 per day, so 300
		// for a 30-day period.
		FacilityExpense fe = PersistableUtilities.getCostInCostUnit(this.data,
				FacilityExpenseType.FACILITY_EXPENSE_CARRYING_COST, scenario, period,
				prob.cOpt.outputFinanceUnit, prob.cOpt.DAY);

		// With a zero cost the unit stays null, and later code checks storageCost against zero
		// before it passes this unit to convertToUnit.
		if (fe.getValue() != 0) {
			double storingCost = fe.getValue() / scenario.getUnitConverter().convertUnits(1, fe.getTimeUnit(),
					prob.cOpt.DAY);
			this.storageCost = storingCost * getDays();
			this.storingCostUnit = fe.getProductUnit();
		} else {
			this.storageCost = 0l;
			this.storingCostUnit = null;
		}

		// Carrying CO2 uses the same daily-rate-times-days computation, in the output volume unit.
		FacilityCO2 fco2 = PersistableUtilities.getFacilityCO2(this.data,
				FacilityExpenseType.CO2_FROM_FACILITY_FROM_CARRYING, scenario, period,
				prob.cOpt.outputVolumeUnit, prob.cOpt.DAY);
		if (fco2.getValue() != 0) {
			double storingCO2 = fco2.getValue() / scenario.getUnitConverter().convertUnits(1, fco2.getTimeUnit(),
					prob.cOpt.DAY);
			this.storageCO2 = storingCO2 * getDays();
			this.storingCO2Unit = fco2.getProductUnit();
		} else {
			this.storageCO2 = 0l;
			this.storingCO2Unit = null;
		}
	}

	public IloNumExpr getOpenVar() {
		return this.openVar;
	}

	@Override
	public ISourceData getSourceData() {
		return this.data;
	}

	@Override
	public Map<VehicleType, SourceDestinationProductFlowVT> getOutFlow(IDestinationData dd, Product p) {
		return this.outFlows.get(dd, p);
	}

	/**
	 * A product is handled at this site only once a storage exists for it, so storages must be
	 * added before flows are registered.
	 */
	@Override
	public boolean allowed(Product p) {
		return this.storages.containsKey(p);
	}

	/**
	 * Flows of products without a storage are dropped. Out flows are keyed by destination and
	 * product, with one flow per vehicle type, so a second flow with the same vehicle type
	 * replaces the first.
	 */
	@Override
	public void addOutFlow(SourceDestinationProductFlowVT sdpf, CPLEXProblem prob) {
		if (this.storages.containsKey(sdpf.p)) {
			Map<VehicleType, SourceDestinationProductFlowVT> pfv = this.outFlows.get(sdpf.to, sdpf.p);
			if (pfv == null) {
				pfv = new HashMap<>();
				this.outFlows.put(sdpf.to, sdpf.p, pfv);
			}
			pfv.put(sdpf.path.getVehicleType(), sdpf);
		}
	}

	/**
	 * In flows are kept as a list per source and product, so several flows on the same path are
	 * all kept.
	 */
	@Override
	public void addInFlow(SourceDestinationProductFlowVT sdpf) {
		if (this.storages.containsKey(sdpf.p)) {
			List<SourceDestinationProductFlowVT> list = this.inFlows.get(sdpf.from, sdpf.p);
			if (list == null) {
				list = new ArrayList<>();
				this.inFlows.put(sdpf.from, sdpf.p, list);
			}
			list.add(sdpf);
		}
	}

	@Override
	public SiteData getStorageData() {
		return this.data;
	}

	@Override
	public Map<Product, ProductStorageVars> getStorages() {
		return this.storages;
	}

	@Override
	public ProductStorageVars getStorage(Product product) {
		return this.storages.get(product);
	}

	/**
	 * If the product already has a storage, that storage is returned, so the first constraint
	 * given for a product sets its bounds and penalties.
	 */
	@Override
	public ProductStorageVars addStorage(IloCplex cplex, Product product, LinearSiteConstraint lc) throws IloException {
		if (this.storages.get(product) != null) {
			return this.storages.get(product);
		}
		// Stock quantities from the constraint are multiplied by this factor and per-unit
		// penalties are divided by it; e.g. if convertToUnit returns 2, a max stock of 100 becomes
		// 50 and a penalty of 4 becomes 8 before cost conversion.
		double conversion = 1.0 / product.convertToUnit(lc.getProductUnit());
		double costConversion = this.prob.scenario.getUnitConverter().convertUnits(1d, lc.getCostUnit(),
				this.prob.cOpt.outputFinanceUnit);

		ProductStorageVars psv = new ProductStorageVars(lc, product, this.data, this.period, this.openVar);
		// The per-unit storage cost is the site's period cost scaled to the product by the storing
		// cost unit; the zero check keeps the null unit out of convertToUnit.
		psv.init(this.storageCost == 0 ? 0 : this.storageCost * product.convertToUnit(this.storingCostUnit) * conversion,
				lc.getInitialStock() * conversion, lc.getMinStock() * conversion, lc.getSafetyStock() * conversion,
				lc.getMaxStock() * conversion, lc.getStockDownPenalty() / conversion * costConversion,
				lc.getSafetyPenalty() / conversion * costConversion,
				lc.getStockUpPenalty() / conversion * costConversion, lc.isFixed(), lc.getFixedValue() * conversion);
		psv.start(prob);
		this.storages.put(product, psv);

		return psv;
	}

	/**
	 * Registers a production policy and makes sure the produced product, every BOM component and
	 * every sub-product has a storage here, so addToObj can put the production flows into the
	 * balance equations.
	 */
	public ProductionVars addProduction(ProductionPolicy pp) throws IloException {
		ProductionVars pv = new ProductionVars(pp, pp.getProduct(), this.data, pp.getBom());
		// Cost and penalties are converted from the policy's cost unit into the output finance
		// unit; CO2 and quantity bounds are passed unchanged.
		double costCoeff = this.scenario.getUnitConverter().convertUnits(1, pp.getCostUnit(),
				this.prob.cOpt.outputFinanceUnit);
		pv.init(this.prob, 1.0 * pp.getCost() * costCoeff, pp.getCo2Emissions(), pp.getMinProduction(),
				pp.getMaxProduction(), pp.getDownPenalty() * costCoeff, pp.getUpPenalty() * costCoeff, pp.isFixed(),
				pp.getFixedValue(), this.data);

		// A product produced here without a declared storage gets one with zero stocks and
		// penalties, the fixed flag set and a fixed value of 0, in addStorage's argument order.
		if (this.storages.get(pp.getProduct()) == null) {
			ProductStorageVars psv = new ProductStorageVars(null, pv.product, this.data, this.period, this.openVar);
			psv.init(this.storageCost == 0 ? 0 : this.storageCost * pp.getProduct().convertToUnit(this.storingCostUnit),
					0, 0, 0, 0, 0, 0, 0, true, 0);
			psv.start(prob);
			this.storages.put(pv.product, psv);
		}

		// we register the production for the product
		List<ProductionVars> listPV = this.productions.computeIfAbsent(pp.getProduct(), k -> new ArrayList<>());
		listPV.add(pv);

		// we create storage variables for the raw materials and sub-products if needed
		if (pp.getBom() != null) {
			// Components go to rawMats, where addToObj subtracts their consumption; sub-products
			// go to subProds, where it adds their output.
			for (BOMString bs : pp.getBom().getComponents()) {
				createBOMStringStorageVar(pv, bs, this.rawMats);
			}
			for (BOMString bs : pp.getBom().getSubProducts()) {
				createBOMStringStorageVar(pv, bs, this.subProds);
			}
		}

		return pv;
	}

	/**
	 * The map argument is rawMats or subProds, depending on the caller; the production is listed
	 * under the BOM product, which first gets a default storage if it has none.
	 */
	private void createBOMStringStorageVar(ProductionVars pv, BOMString bs, Map<Product, List<ProductionVars>> rawMats)
			throws IloException {

		Product pr = bs.getProduct();

		if (this.storages.get(pr) == null) {
			ProductStorageVars psv = new ProductStorageVars(null, pr, this.data, this.period, this.openVar);
			psv.init(this.storageCost == 0 ? 0 : this.storageCost * pr.convertToUnit(this.storingCostUnit), 0, 0, 0, 0,
					0, 0, 0, true, 0);
			psv.start(prob);
			this.storages.put(pr, psv);
		}

		List<ProductionVars> l = rawMats.computeIfAbsent(pr, k -> new ArrayList<>());
		l.add(pv);
	}

	/**
	 * Adds fixed, opening or closure, and storage costs and CO2 to the objective, and writes one
	 * balance equation per stored product. It reads prevPeriod's storage variables and every flow
	 * registered so far, so it must run after all flows and productions are added.
	 */
	@Override
	public void addToObj(CPLEXProblem prob) throws IloException {
		IloCplex cplex = prob.cplex;
		double totalBigM = 0;
		// we create the opening and shut off cost if needed
		double openingCost = PersistableUtilities
				.getCostInCostUnit(this.data, FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST, this.scenario,
						this.period, prob.cOpt.outputFinanceUnit, prob.cOpt.DAY)
				.getValue();
		double closureCost = PersistableUtilities
				.getCostInCostUnit(this.data, FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST, this.scenario,
						this.period, prob.cOpt.outputFinanceUnit, prob.cOpt.DAY)
				.getValue();
		// we create the opening and shut off CO2 emissions if needed
		double openingCO2 = PersistableUtilities.getFacilityCO2(this.data,
				FacilityExpenseType.CO2_FROM_FACILITY_FROM_FACILITY_OPENING, this.scenario, this.period,
				prob.cOpt.outputVolumeUnit, prob.cOpt.DAY).getValue();
		double closureCO2 = PersistableUtilities.getFacilityCO2(this.data,
				FacilityExpenseType.CO2_FROM_FACILITY_FROM_FACILITY_CLOSURE, this.scenario, this.period,
				prob.cOpt.outputVolumeUnit, prob.cOpt.DAY).getValue();
		// we create the other fixed cost
		FacilityExpense otherCostExp = PersistableUtilities.getCostInCostUnit(this.data,
				FacilityExpenseType.FACILITY_EXPENSE_OTHER_COST, this.scenario, this.period,
				prob.cOpt.outputFinanceUnit, prob.cOpt.DAY);
		double otherCost = 0;
		// Only a positive other cost or CO2 is used; a zero or negative value leaves 0.
		if (otherCostExp.getValue() > 0) {
			otherCost = otherCostExp.getValue();
		}
		// we create the other fixed CO2
		FacilityCO2 otherFCO2 = PersistableUtilities.getFacilityCO2(this.data,
				FacilityExpenseType.CO2_FROM_FACILITY_FROM_OTHER_CAUSE, this.scenario, this.period,
				prob.cOpt.outputVolumeUnit, prob.cOpt.DAY);
		double otherCO2 = 0;
		if (otherFCO2.getValue() > 0) {
			// Other CO2 becomes a daily value through the time-unit coefficient, then is
			// multiplied by the number of days when added.
			double coeff = this.scenario.getUnitConverter().getUnitsConversionCoefficient(otherFCO2.getTimeUnit(),
					prob.cOpt.DAY);
			otherCO2 = otherFCO2.getValue() / coeff;
		}

		// we add to the objective the other cost for the whole period
		prob.addToObj(CostType.FIXED, prob.cplex.prod(this.openVar, otherCost * getDays()));
		prob.addToObj(CostType.CO2, prob.cplex.prod(this.openVar, otherCO2 * getDays()));

		// The state change is charged as a closure when the site starts open, and as an opening
		// otherwise.
		if (this.changeState != null) {
			if (this.data.isInitiallyOpened()) {
				prob.addToObj(CostType.CLOSE, prob.cplex.prod(this.changeState, closureCost));
				prob.addToObj(CostType.CO2, prob.cplex.prod(this.changeState, closureCO2));
			} else {
				prob.addToObj(CostType.OPEN, prob.cplex.prod(this.changeState, openingCost));
				prob.addToObj(CostType.CO2, prob.cplex.prod(this.changeState, openingCO2));
			}
		}

		// we add the storage constraints
		IloNumExpr totalFlowsBalance = cplex.numExpr();
		// Net flows, gross flows, stock and initial volume are summed over all products, each in
		// the storing cost unit when there is a storage cost.
		IloNumExpr totalFlowsExpr = cplex.numExpr();
		IloNumExpr totalStorageExpr = cplex.numExpr();
		IloNumExpr totalInitExpr = cplex.numExpr();

		for (ProductStorageVars psv : this.storages.values()) {
			totalStorageExpr = cplex.sum(totalStorageExpr,
					this.storageCost == 0 ? psv.storage
							: cplex.prod(psv.storage, psv.product.convertToUnit(this.storingCostUnit)));

			// initVolume is the stock at the start of the period: the previous period's stock
			// variable, when that period stores the product, plus the declared initial stock.
			psv.initVolume = cplex.numExpr();

			IloNumExpr expr = cplex.numExpr();
			IloNumExpr psvFlowsBalance = cplex.numExpr();
			if (this.prevPeriod != null) {
				ProductStorageVars prevStorage = this.prevPeriod.getStorage(psv.product);
				if (prevStorage != null) {
					expr = cplex.sum(expr, prevStorage.storage);
					psv.initVolume = cplex.sum(psv.initVolume,
							this.storageCost == 0 ? prevStorage.storage
									: cplex.prod(prevStorage.storage,
											psv.product.convertToUnit(this.storingCostUnit)));
				}
			}
			psv.initVolume = cplex.sum(psv.initVolume, this.storageCost == 0 ? psv.initStock
					: psv.initStock * psv.product.convertToUnit(this.storingCostUnit));
			totalInitExpr = cplex.sum(totalInitExpr, psv.initVolume);
			psv.addToObjective(prob);

			IloNumExpr inExpr = cplex.numExpr();
			// Only flows marked inited count; the others add nothing to the balance or the cost.
			for (List<SourceDestinationProductFlowVT> sdpfList : this.inFlows.column(psv.product).values()) {
				for (SourceDestinationProductFlowVT sdpf : sdpfList) {
					if (sdpf.inited) {
						inExpr = cplex.sum(inExpr, sdpf.flowVar.flow);
					}
				}
			}

			IloNumExpr outExpr = cplex.numExpr();
			for (Map<VehicleType, SourceDestinationProductFlowVT> map : this.outFlows.column(psv.product).values()) {
				for (SourceDestinationProductFlowVT sdpf : map.values()) {
					if (sdpf.inited) {
						outExpr = cplex.sum(outExpr, sdpf.flowVar.flow);
					}
				}
			}

			// Balance: previous stock + initial stock + in − out − raw consumption + production
			// output + sub-product output − end stock = 0; e.g. with 10 carried over, 5 in, 3 out
			// and 4 consumed, the end stock is 8.
			expr = cplex.diff(expr, psv.storage);

			if (prob.useBigM) { // we use the bigM if needed in the storage as
								// the open var is not linked to flow directly
								// when using bigM.
				double bigM = prob.bigMs.getOrDefault(psv.product, 0d);
				// Each product's big M, 0 when absent, is summed in the storing cost unit to bound
				// the site's total stock and flows.
				totalBigM += bigM * (this.storageCost == 0 ? 1 : psv.product.convertToUnit(this.storingCostUnit));
			}

			// psvFlowsBalance is the net change in stock over the period, without the starting
			// stock.
			psvFlowsBalance = cplex.sum(psvFlowsBalance, inExpr);
			psvFlowsBalance = cplex.diff(psvFlowsBalance, outExpr);

			expr = cplex.sum(expr, inExpr);
			expr = cplex.diff(expr, outExpr);
			expr = cplex.sum(expr, psv.initStock);

			IloNumExpr prodInFlows = cplex.numExpr();
			List<ProductionVars> lPV = rawMats.get(psv.product);
			if (lPV != null) {
				for (ProductionVars pv : lPV) {
					IloNumExpr flow = pv.inFlowsByProducts.get(psv.product).flow;
					expr = cplex.diff(expr, flow);
					prodInFlows = cplex.sum(prodInFlows, flow);
					psvFlowsBalance = cplex.diff(psvFlowsBalance, flow);
				}
			}
			List<ProductionVars> listPV = productions.get(psv.product);
			if (listPV != null) {
				for (ProductionVars pv : listPV) {
					// Each production is listed under exactly one produced product, so its
					// objective terms are added once here.
					pv.addToObjective(prob);
					psvFlowsBalance = cplex.sum(psvFlowsBalance, pv.outFlow.flow);
					expr = cplex.sum(expr, pv.outFlow.flow);
				}
			}
			List<ProductionVars> sPV = subProds.get(psv.product);
			if (sPV != null) {
				for (ProductionVars pv : sPV) {
					IloNumExpr flow = pv.outSubFlowsByProducts.get(psv.product).flow;
					expr = cplex.sum(expr, flow);
					psvFlowsBalance = cplex.sum(psvFlowsBalance, flow);
				}
			}

			cplex.addEq(expr, 0);

			// The in and out flow expressions are kept per product so the getters can return them.
			this.inFlowsExpr.put(psv.product, inExpr);
			this.outFlowsExpr.put(psv.product, outExpr);

			psv.flowsVolume = this.storageCost == 0 ? psvFlowsBalance
					: cplex.prod(psv.product.convertToUnit(this.storingCostUnit), psvFlowsBalance);
			totalFlowsBalance = cplex.sum(totalFlowsBalance, psv.flowsVolume);
			// totalFlowsExpr sums gross volumes (in, out and raw consumption), so any movement
			// counts toward the open link.
			totalFlowsExpr = cplex.sum(totalFlowsExpr,
					cplex.prod(this.storageCost == 0 ? 1 : psv.product.convertToUnit(this.storingCostUnit),
							cplex.sum(prodInFlows, cplex.sum(outExpr, inExpr))));

			// Stock is charged at its starting volume for the whole period plus half the net
			// change; e.g. a start of 10, a change of +4 and a cost of 1 give 10 + 2 = 12.
			psv.costExpression = cplex.sum(cplex.prod(psv.initVolume, this.storageCost),
					cplex.prod(psv.flowsVolume, this.storageCost / 2));
		}

		// Without big M, an open variable of 0 forces zero stock and zero gross flows through an
		// indicator constraint, recorded under C_UB for the site.
		if (this.changeState != null) {
			if (!prob.useBigM) {
				IloConstraint constr = cplex.eq(this.openVar, 0);
				IloConstraint nullInFlow = cplex.eq(cplex.sum(totalStorageExpr, totalFlowsExpr), 0);
				IloConstraint ifThen = cplex.ifThen(constr, nullInFlow);
				cplex.add(ifThen);
				ConstraintLink cl = new ConstraintLink(CLType.C_UB, this.data);
				prob.allConstraints.put(ifThen, cl);
			} else {
				// storage and flows are bounded by the big M when the site is
				// open and forced to 0 when it is closed
				ConstraintLink cl = new ConstraintLink(CLType.C_UB, this.data);
				// With big M, the same sum is bounded by three times the summed big M times the
				// open variable, which gives a bound of 0 when the open variable is 0.
				prob.allConstraints.put(cplex.addLe(cplex.sum(totalStorageExpr, totalFlowsExpr),
						cplex.prod(3 * totalBigM, this.openVar)), cl);
			}
		}

		// we convert the storing CO2 emissions
		this.storageCO2 = this.scenario.getUnitConverter().convertUnits(this.storageCO2, this.storingCostUnit,
				this.storingCO2Unit);

		// storageCO2 has just been converted from the storing cost unit into the storing CO2 unit.
		// The site totals use the same start-plus-half-change rule, and each term enters the
		// objective only when its rate is not zero.
		this.storageCostExpr = cplex.sum(cplex.prod(totalInitExpr, this.storageCost),
				cplex.prod(totalFlowsBalance, this.storageCost / 2));
		IloNumExpr storageCO2Expr = cplex.sum(cplex.prod(totalInitExpr, this.storageCO2),
				cplex.prod(totalFlowsBalance, this.storageCO2 / 2));

		if (this.storageCost != 0) {
			prob.addToObj(CostType.STORAGE, storageCostExpr);
		}

		if (this.storageCO2 != 0) {
			prob.addToObj(CostType.CO2, storageCO2Expr);
		}
	}

	@Override
	public int getDays() {
		// Counts whole days from the start date to the next-to-end day, both at midnight; e.g. a
		// next-to-end day seven days after the start gives 7.
		LocalDateTime start = this.period.getStartDate().atStartOfDay();
		LocalDateTime end = this.period.getNextToEndDay().atStartOfDay();
		return (int) start.until(end, ChronoUnit.DAYS);
	}

	@Override
	public ISourceData getData() {
		return this.data;
	}

}
