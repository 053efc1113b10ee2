/*
 * Builds a CPLEX mixed-integer model of a multi-period supply network from a Scenario and records
 * each constraint it adds in allConstraints, linked to its type and its source data. The
 * constructor gathers sites, suppliers, customers and the periods sorted by start date, then
 * setupProblem runs a fixed sequence: open/close state variables for each facility and period, one
 * SinglePeriodProblem per period, demand flows, per-product big-M bounds, storage and flow
 * variables, the multi-constraints' init and objective terms, internal, custom and indicator
 * constraints, objective members, and finally the minimize objective. Expressions of named
 * constraints are stored as IndexArrayKey entries in CQEngine collections, indexed by site,
 * source, destination, product, period and owning constraint. Later expressions look them up by
 * any mix of those indexes. Each step reads what earlier steps produced, so their order must be
 * kept.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.no.DemandVariationType;
import com.garlania.data.experiment.no.ProblemDefinitionType;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.ILinearConstraint;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.IndicatorConstraint;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.no.constraint.index.LinearIndex;
import com.garlania.data.no.constraint.index.LinearIndexArray;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.logical.And;
import com.googlecode.cqengine.resultset.ResultSet;

import ilog.concert.IloAddable;
import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloIntExpr;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloNumVarType;
import ilog.concert.IloRange;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Instances pass themselves as this to SinglePeriodProblem, SiteVars, MultipleFlowsConstraint and
 * MultipleStoragesConstraint while setupProblem is still running. Those objects therefore receive
 * a model that is only partly built at the moment they are created.
 */
@Slf4j
public class CPLEXProblem {
    /**
     * True when the optimization's problem definition is BIG_M. Existence booleans in storage
     * internal expressions are then linked to their flows by a big-M inequality. Otherwise they
     * are linked by an if-then constraint.
     */
    @Getter
    public boolean useBigM;
    public static final boolean useSOS = false;
    /**
     * Supplies the shared IloCplex instance, the interrupted flag checked between build steps,
     * status messages, demand variation settings and the output finance unit.
     */
    @Getter
    CPLEXOptimizationAbstract<?> cOpt;
    @Getter
    IloCplex cplex;
    @Getter
    Scenario scenario;
    @Getter
    @Setter
    List<TimePeriod> periods;
    @Getter
    List<SiteData> sites;
    @Getter
    List<CustomerData> customers;
    @Getter
    List<SupplierData> suppliers;
    /**
     * Open-state expression for each facility and period. Rows 0..sites.size()-1 are sites in list
     * order, and the following rows are suppliers at sites.size()+i. Columns follow the periods
     * list.
     */
    @Getter
    IloNumExpr[][] openVarsP;
    /**
     * Same row and column layout as openVarsP. Facilities with inclusion type Include get a
     * variable fixed to 0. All others get a boolean that is 1 in the period where the facility
     * changes state.
     */
    @Getter
    IloNumExpr[][] changeState;
    /**
     * Only the boolean change variables of facilities that are not fixed, ordered sites first,
     * then suppliers, period by period within each facility.
     */
    @Getter
    IloNumVar[] changeStateFlat;
    /**
     * Filled in period order during setup. Lookups by a period outside the scenario's period list
     * return null.
     */
    @Getter
    Map<TimePeriod, SinglePeriodProblem> probByPeriods = new HashMap<>();
    /**
     * Per-product upper bound used as big-M. It accumulates maximum demand, BOM-propagated
     * requirements, initial stocks and fixed flow values before any storage constraint is created.
     */
    @Getter
    Map<Product, Double> bigMs = new HashMap<>();
    /**
     * A demand whose customer is a group is listed under each non-excluded customer of that group.
     * It is listed even when its quantity in every period is zero.
     */
    @Getter
    Map<CustomerData, List<DemandData>> demandByCustomers = new HashMap<>();
    /**
     * Holds an entry only for objective members whose expression resolved to at least one term
     * under the empty index array.
     */
    @Getter
    Map<ObjectiveMember, IloNumExpr> objectiveMembers = new HashMap<>();
    /**
     * Keyed by cost type, so when several DefaultCosts share a type only the last one read is
     * kept. addToObj reads this map.
     */
    @Getter
    Map<CostType, DefaultCost> defaultCosts = new HashMap<>();
    /**
     * Holds change variables only for facilities that are not fixed, the same set as
     * changeStateFlat.
     */
    @Getter
    Table<IFacilityData, TimePeriod, IloNumVar> changeStateTable = HashBasedTable.create();
    /**
     * Aggregated flow constraints created by createMFC. Each one is initialised and then asked for
     * its objective terms, in that order, after all flows exist.
     */
    @Getter
    List<MultipleFlowsConstraint> multipleFlowsConstraints = new ArrayList<>();
    @Getter
    List<MultipleStoragesConstraint> multipleStoragesConstraints = new ArrayList<>();

    /**
     * Storage keys: individual storage variables from addLSC, each under its real site, product
     * and period, with source and destination set to ANY. Flow internal expressions query these
     * keys.
     */
    @Getter
    IndexedCollection<IndexArrayKey> lscIndexed = new ConcurrentIndexedCollection<>();
    /**
     * Aggregated storage variables from createMSC. An index covering more than one site, product
     * or period is stored as ANY.
     */
    @Getter
    IndexedCollection<IndexArrayKey> mscIndexed = new ConcurrentIndexedCollection<>();
    /**
     * Flow expressions queried by owning constraint (IPLE) to build flow internal expressions,
     * storage internal expressions and custom expressions.
     */
    @Getter
    IndexedCollection<IndexArrayKey> lfcIndexed = new ConcurrentIndexedCollection<>();
    /**
     * Aggregated flow variables from createMFC, with SITE set to ANY. A group source or
     * destination and a multi-product or multi-period scope are each stored as ANY.
     */
    @Getter
    IndexedCollection<IndexArrayKey> mfcIndexed = new ConcurrentIndexedCollection<>();

    /**
     * Assigned name, then index array, then keys. Default costs register one key each under the
     * empty index array. Constraints referenced in expressions register their unscaled keys on
     * first use, so later references copy those keys instead of rebuilding them.
     */
    @Getter
    Map<String, Map<LinearIndexArray, IndexedCollection<IndexArrayKey>>> ipleExprByIndexKey = new HashMap<>();
    /**
     * Every model constraint added during setup, mapped to a ConstraintLink. The link carries a
     * CLType saying whether the constraint is a bound, an equality, a state rule, an indicator or
     * a custom constraint, plus the data object it came from.
     */
    @Getter
    Map<IloAddable, ConstraintLink> allConstraints = new HashMap<>();
    /**
     * Flow constraints with an internal expression. Their extra constraints are built only after
     * every storage and flow key has been registered.
     */
    @Getter
    List<LinearFlowConstraint> lfcWithInternalVars = new ArrayList<>();
    @Getter
    List<LinearSiteConstraint> lscWithInternalVars = new ArrayList<>();
    /**
     * Starts as an empty linear expression. Objective members flagged for the objective are
     * subtracted from it, and the result is minimised last.
     */
    @Getter
    IloNumExpr objExpr;

    /**
     * Number of rows in changeState and openVarsP.
     */
    public int getSitesAndSuppliersCount() {
        return sites.size() + suppliers.size();
    }


    /**
     * Setup runs inside the constructor, so cOpt.cplex must already hold the model to build into,
     * and cOpt's demand and unit settings must be final.
     */
    public CPLEXProblem(CPLEXOptimizationAbstract<?> cOpt, Scenario scenario) {
        this.cOpt = cOpt;
        this.useBigM = cOpt.useBigM == ProblemDefinitionType.BIG_M;
        this.scenario = scenario;
        this.sites = scenario.getPersistablesInclParentFilterExcluded(SiteData.class);

        // A copy is sorted so the scenario's own period group is left in its order. The sort
        // decides column indexes and the period treated as previous.
        this.periods = new ArrayList<>(scenario.getAllPeriodsGroup().list());
        this.periods.sort(Comparator.comparing(TimePeriod::getStartDate));

        this.customers = scenario.getPersistablesInclParentFilterExcluded(CustomerData.class);

        this.suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);

        this.setupProblem();
    }

    /**
     * Finds the same site's variables in the period just before p in sorted order. The result is
     * null for the first period and for a period not in the list, because indexOf then returns -1.
     * The earlier SinglePeriodProblem must already exist.
     */
    public SiteVars getPrevious(TimePeriod p, SiteData sd) {
        int index = periods.indexOf(p);
        if (index > 0) {
            return probByPeriods.get(periods.get(index - 1)).sitesByPeriod.get(sd);
        }
        return null;
    }

    /**
     * Orders flow constraints dimension by dimension: sources, then destinations, then products,
     * then periods. In each dimension a single element ranks -1, an expanded multi-element set
     * ranks 0, and an aggregated multi-element set ranks 1. The first dimension that differs
     * decides. For example, a constraint with one source sorts before one with three expanded
     * sources, whatever the other dimensions hold.
     */
    @Getter
    private final Comparator<LinearFlowConstraint> lfcComparator = (o1, o2) -> {
        int o1S = 1;
        int o2S = 1;
        if (o1.getFlatSites().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandSources()) {
                o1S = 0;
            }
        }
        if (o2.getFlatSites().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandSources()) {
                o2S = 0;
            }
        }
        int result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }

        o1S = 1;
        o2S = 1;
        if (o1.getFlatDestinations().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandDestinations()) {
                o1S = 0;
            }
        }
        if (o2.getFlatDestinations().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandDestinations()) {
                o2S = 0;
            }
        }
        result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }

        o1S = 1;
        o2S = 1;
        if (o1.getProducts().list().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandProducts()) {
                o1S = 0;
            }
        }
        if (o2.getProducts().list().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandProducts()) {
                o2S = 0;
            }
        }
        result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }

        o1S = 1;
        o2S = 1;
        // Periods are compared the same way as the other dimensions. An equal rank here falls
        // through to the date and size tie-break below.
        if (o1.getTimePeriod().list().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandPeriods()) {
                o1S = 0;
            }
        }
        if (o2.getTimePeriod().list().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandPeriods()) {
                o2S = 0;
            }
        }
        result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }
        // Reached only when every rank matched. If both constraints cover a single period, the
        // earlier start date comes first. If the dates are equal, or either covers several
        // periods, the one covering fewer periods comes first.
        List<com.garlania.data.no.period.TimePeriod> tp1 = o1.getTimePeriod().list();
        List<com.garlania.data.no.period.TimePeriod> tp2 = o2.getTimePeriod().list();
        if (tp1.size() == 1 && tp2.size() == 1) {
            result = tp1.get(0).getStartDate().compareTo(tp2.get(0).getStartDate());
        }
        if (result == 0) {
            result = Double.compare(tp1.size(), tp2.size());
        }
        return result;
    };

    /**
     * Same ranking as lfcComparator applied to sites, products and periods, with the same date and
     * size tie-break. Site constraints with single or expanded scopes are thus processed before
     * aggregated ones.
     */
    @Getter
    private final Comparator<LinearSiteConstraint> lscComparator = (o1, o2) -> {
        int o1S = 1;
        int o2S = 1;
        if (o1.getFlatSites().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandSites()) {
                o1S = 0;
            }
        }
        if (o2.getFlatSites().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandSites()) {
                o2S = 0;
            }
        }
        int result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }

        o1S = 1;
        o2S = 1;
        if (o1.getProducts().list().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandProducts()) {
                o1S = 0;
            }
        }
        if (o2.getProducts().list().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandProducts()) {
                o2S = 0;
            }
        }
        result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }

        o1S = 1;
        o2S = 1;
        if (o1.getTimePeriod().list().size() == 1) {
            o1S = -1;
        } else {
            if (o1.isExpandPeriods()) {
                o1S = 0;
            }
        }
        if (o2.getTimePeriod().list().size() == 1) {
            o2S = -1;
        } else {
            if (o2.isExpandPeriods()) {
                o2S = 0;
            }
        }
        result = Double.compare(o1S, o2S);
        if (result != 0) {
            return result;
        }
        List<com.garlania.data.no.period.TimePeriod> tp1 = o1.getTimePeriod().list();
        List<com.garlania.data.no.period.TimePeriod> tp2 = o2.getTimePeriod().list();
        if (tp1.size() == 1 && tp2.size() == 1) {
            result = tp1.get(0).getStartDate().compareTo(tp2.get(0).getStartDate());
        }
        if (result == 0) {
            result = Double.compare(tp1.size(), tp2.size());
        }
        return result;
    };

    /**
     * Upper bound of the helper variable z in the two-member min and max linearisations, and the M
     * in their switching inequalities.
     */
    @Getter
    public double minBigM = 1E10;

    /**
     * Reducer for streams of expressions. IloException cannot escape a lambda, so it is logged and
     * rethrown unchecked. Callers inside setupProblem's try therefore see a RuntimeException
     * rather than an IloException.
     */
    @Getter
    public BinaryOperator<IloNumExpr> sumExpressions = (a, b) -> {
        try {
            return cplex.sum(a, b);
        } catch (IloException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    };

    /*
     * Conversion of Java Data Structures to Cplex Data Structures
     */
    public void setupProblem() {
        // The same six hash indexes go on all four collections so that any query from buildQuery
        // or the internal-expression builders can be served by an index.
        try {
            addIndexesToCollection(lscIndexed);
            addIndexesToCollection(mscIndexed);
            addIndexesToCollection(lfcIndexed);
            addIndexesToCollection(mfcIndexed);

            List<IloNumVar> chSList = new ArrayList<>();

            // Every variable and constraint below is created on this shared instance.
            cplex = cOpt.cplex;

            try {
                // Each default cost gets an empty expression stored under its name with the empty
                // index array. addToObj later adds cost terms into that one key, and custom
                // expressions can refer to the cost by name. addToObj needs exactly one key per
                // name. An IloException here is only logged, and setup goes on without the
                // remaining costs.
                for (DefaultCost dc : scenario.getPersistables(true, DefaultCost.class)) {
                    IloNumExpr expr = cplex.numExpr();
                    defaultCosts.put(dc.getCostType(), dc);
                    Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> liaMap = ipleExprByIndexKey.computeIfAbsent(dc.getName(), s -> {
                        return new HashMap<>();
                    });
                    IndexedCollection<IndexArrayKey> indexedCollection = liaMap.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
                    IndexArrayKey key = new IndexArrayKey();
                    key.setExpression(expr);
                    indexedCollection.add(key);
                }
            } catch (IloException e) {
                log.debug("Exception", e);
            }

            objExpr = cplex.linearNumExpr();

            int sitesAndSuppliersCount = getSitesAndSuppliersCount();
            // Sized before the loops so suppliers can be written at row sites.size()+i.
            changeState = new IloNumExpr[sitesAndSuppliersCount][periods.size()];
            openVarsP = new IloNumExpr[sitesAndSuppliersCount][periods.size()];
            log.debug("Creating integer parameters");
            {
                cOpt.updateStatus(Messages.CPLEXProblem_Preparing_data_Creating_sites_variables);
                for (int i = 0; i < sites.size(); i++) {
                    // Interruption returns with the model only partly built and no objective set.
                    // The same check recurs in each long loop below.
                    if (cOpt.interrupted) {
                        return;
                    }
                    SiteData sd = sites.get(i);
                    // A site with inclusion type Include is fixed: its open state stays at its
                    // initial value in every period.
                    boolean incl = sd.getInclusionType() == InclusionType.Include;
                    IloNumExpr iO = cplex.constant(sd.isInitiallyOpened() ? 1 : 0);
                    IloNumExpr siteOpenExpr = cplex.numExpr();

                    for (int p = 0; p < periods.size(); p++) {
                        TimePeriod tp = periods.get(p);

                        // The fixed case gets a variable bounded to 0..0. Other sites get a named
                        // boolean made of the 1-based period, the site name with spaces replaced
                        // by underscores, and the row. For example, site "A B" in row 0 and the
                        // first period becomes "[CS_1_A_B_0]".
                        changeState[i][p] = incl ? cplex.numVar(0, 0) : cplex.boolVar(String.format("[CS_%d_%s_%d]", p+1, sd.getName().replace(" ", "_"), i));
                        // The 0..1 or 0..0 bounds are also added as explicit constraints so they
                        // appear in allConstraints linked to the site.
                        allConstraints.put(cplex.addGe(changeState[i][p], 0), new ConstraintLink(CLType.S_S, sd));
                        allConstraints.put(cplex.addLe(changeState[i][p], incl ? 0 : 1), new ConstraintLink(CLType.S_S, sd));
                        if (!incl) {
                            // Summing the change variables over all periods allows the
                            // at-most-one-change rule added after the period loop.
                            siteOpenExpr = cplex.sum(siteOpenExpr, changeState[i][p]);
                            chSList.add((IloNumVar) changeState[i][p]);
                            changeStateTable.put(sd, tp, (IloNumVar) changeState[i][p]);
                        }
                        // A fixed site keeps its initial constant. Otherwise the state is
                        // cumulative: open[p] = open[p-1] + sign * change[p], where sign is -1 if
                        // the site starts open (it can only close) and +1 if it starts closed (it
                        // can only open). For example, a closed site with change [0,1,0] gives
                        // open [0,1,1]. The single-change rule keeps each value at 0 or 1.
                        openVarsP[i][p] = incl ? iO :
                                cplex.sum(p == 0 ?
                                        iO :
                                        openVarsP[i][p - 1],
                                        cplex.prod(sd.isInitiallyOpened() ? -1 : 1, changeState[i][p]));
                    }
                    if (!incl) {
                        // A site may switch state in at most one period over the whole horizon.
                        IloConstraint siteConstraint = cplex.addLe(siteOpenExpr, 1);
                        allConstraints.put(siteConstraint, new ConstraintLink(CLType.S_S, sd));
                    }
                }

                // Suppliers repeat the site logic in rows offset by the site count. Their variable
                // names carry a "CS_sup" prefix and the supplier's row number.
                for (int i = 0; i < suppliers.size(); i++) {
                    if (cOpt.interrupted) {
                        return;
                    }
                    int sitesCount = sites.size();
                    SupplierData sd = suppliers.get(i);
                    boolean incl = sd.getInclusionType() == InclusionType.Include;
                    IloNumExpr iO = cplex.constant(sd.isInitiallyOpened() ? 1 : 0);
                    IloNumExpr supplierOpenExpr = cplex.numExpr();
                    int supplierIndex = sitesCount + i;
                    for (int p = 0; p < periods.size(); p++) {
                        TimePeriod tp = periods.get(p);
                        changeState[supplierIndex][p] = incl ? cplex.numVar(0, 0) : cplex.boolVar(String.format("[CS_sup_%d_%s_%d]", p+1, sd.getName().replace(" ", "_"), supplierIndex));
                        allConstraints.put(cplex.addGe(changeState[supplierIndex][p], 0), new ConstraintLink(CLType.S_S, sd));
                        allConstraints.put(cplex.addLe(changeState[supplierIndex][p], incl ? 0 : 1), new ConstraintLink(CLType.S_S, sd));
                        if (!incl) {
                            supplierOpenExpr = cplex.sum(supplierOpenExpr, changeState[supplierIndex][p]);
                            chSList.add((IloNumVar) changeState[supplierIndex][p]);
                            changeStateTable.put(sd, tp, (IloNumVar) changeState[supplierIndex][p]);
                        }
                        openVarsP[supplierIndex][p] = incl ? iO :
                        cplex.sum(p == 0 ?
                                        iO :
                                        openVarsP[supplierIndex][p - 1],
                                        cplex.prod(sd.isInitiallyOpened() ? -1 : 1, changeState[supplierIndex][p]));
                    }
                    if (!incl) {
                        IloConstraint siteConstraint = cplex.addLe(supplierOpenExpr, 1);
                        allConstraints.put(siteConstraint, new ConstraintLink(CLType.S_S, sd));
                    }
                }

                changeStateFlat = chSList.toArray(new IloNumVar[0]);

                cOpt.updateStatus(Messages.CPLEXProblem_Preparing_data_Creating_assets_constraints);
                // Bounds how many of the listed sites and suppliers are open in each period of the
                // constraint. Periods outside the sorted list, and facilities not found in the
                // site or supplier lists, are skipped.
                List<AssetsConstraint> assetsConstraintsDatas = scenario.getPersistablesInclParentFilterExcluded(AssetsConstraint.class);
                for (AssetsConstraint ac : assetsConstraintsDatas) {
                    for (com.garlania.data.no.period.TimePeriod period : ac.getTimePeriod().list()) {
                        int p = periods.indexOf(period);
                        if (p < 0) {
                            continue;
                        }
                        IloNumExpr acExpr = cplex.numExpr();
                        for (ISourceData fd : ac.getSites().getFlatSources()) {
                            if (fd instanceof SiteData) {
                                int ind = sites.indexOf(fd);
                                if (ind < 0) {
                                    continue;
                                }
                                acExpr = cplex.sum(acExpr, openVarsP[ind][p]);
                            } else if (fd instanceof SupplierData) {
                                int ind = suppliers.indexOf(fd);
                                if (ind < 0) {
                                    continue;
                                }
                                acExpr = cplex.sum(acExpr, openVarsP[sites.size() + ind][p]);
                            }
                        }
                        // The sum of open states takes whole values, so min-0.4 and max+0.9 admit
                        // exactly min..max. For example, with min 2 and max 3, 1.6 <= sum <= 3.9
                        // allows only 2 or 3 open facilities.
                        allConstraints.put(cplex.addGe(acExpr, ac.getMinSites() - 0.4), new ConstraintLink(CLType.C_LB, ac));
                        allConstraints.put(cplex.addLe(acExpr, ac.getMaxSites() + 0.9), new ConstraintLink(CLType.C_UB, ac));
                    }
                }

                cOpt.updateStatus(Messages.CPLEXProblem_Preparing_data_Creating_facilities_parameters);
                log.debug("Creating facilities parameters");
                // Periods are visited in sorted order so that the previous period's SiteVars exist
                // when the next period's sites are created.
                for (int pInd = 0; pInd < periods.size(); pInd++) {
                    TimePeriod period = periods.get(pInd);
                    SinglePeriodProblem spp = new SinglePeriodProblem(this, period);
                    probByPeriods.put(period, spp);
                    log.debug("    Customers");
                    for (CustomerData c : customers) {
                        spp.addCustomer(new CustomerVars(c));
                    }
                    log.debug("    Sites");
                    int sitesCount = sites.size();
                    for (int sInd = 0; sInd < sitesCount; sInd++) {
                        SiteData sd = sites.get(sInd);
                        boolean fixed = sd.getInclusionType() == InclusionType.Include;
                        SiteVars prevPeriod = pInd == 0 ? null : probByPeriods.get(periods.get(pInd - 1)).sitesByPeriod.get(sd);
                        // A fixed site gets no change variable, only its constant open state.
                        spp.addSite(new SiteVars(scenario, this, period, sd, openVarsP[sInd][pInd], fixed ? null : changeState[sInd][pInd], prevPeriod));
                    }
                    log.debug("    Suppliers");
                    for (int sInd = 0; sInd < suppliers.size(); sInd++) {
                        SupplierData sd = suppliers.get(sInd);
                        boolean fixed = sd.getInclusionType() == InclusionType.Include;
                        spp.addSupplier(new SupplierVars(period, scenario, sd, openVarsP[sitesCount + sInd][pInd], fixed ? null :  changeState[sitesCount + sInd][pInd]));
                    }
                }

                cOpt.updateStatus(Messages.CPLEXProblem_Preparing_data_Initializing_demand);
                log.debug("Initializing demand");
                // Each demand is spread over its flattened customers and over each of its periods.
                // Every period of a demand must be one of the scenario periods, because its
                // SinglePeriodProblem is looked up directly.
                List<DemandData> demandDatas = scenario.getPersistablesInclParentFilterExcluded(DemandData.class);
                for (DemandData dd : demandDatas) {
                    if (cOpt.interrupted) {
                        return;
                    }
                    for (FacilityData<?> data : PersistableUtilities.getFlatFacilitiesSet(dd.getCustomerData(), FacilityType.CUSTOMER)) {
                        CustomerData customer = (CustomerData) data;
                        if (scenario.isExcluded(customer)) {
                            continue;
                        }
                        List<DemandData> dds = demandByCustomers.computeIfAbsent(customer, k -> {
                            return new ArrayList<>();
                        });
                        dds.add(dd);
                        ATimePeriod tp = dd.getTimePeriod();
                        for (com.garlania.data.no.period.TimePeriod period : tp.list()) {
                            SinglePeriodProblem spp = probByPeriods.get(period);
                            CustomerVars cv = spp.customersByPeriod.get(customer);
                            // Total demand over the period, from the start date to the next-to-end
                            // day at midnight, measured against the scenario start time. It is
                            // then scaled by the period's demand coefficient.
                            double demand = ((IDemandType) dd.getCustomTypeInstance()).getTotalDemand(
                                    period.getStartDate().atStartOfDay(),
                                    period.getNextToEndDay().atStartOfDay(),
                                    cOpt.getNoData().getScenario().getStartDateTime());
                            demand *= period.getDemandCoefficient();
                            // A zero demand creates no customer flow and adds nothing to bigMs,
                            // but the demand stays in demandByCustomers.
                            if (demand == 0) {
                                continue;
                            }
                            // DOWN_5PRCNT lowers only the minimum and UP_5PRCNT raises only the
                            // maximum, each by the fraction cOpt.demandDownVariation. For example,
                            // demand 100 with fraction 0.05 under DOWN_5PRCNT gives min 95 and max
                            // 100.
                            double minDemand = cOpt.dvt == DemandVariationType.DOWN_5PRCNT ? demand * (1 - cOpt.demandDownVariation) : demand;
                            double maxDemand = cOpt.dvt == DemandVariationType.UP_5PRCNT ? demand * (1 + cOpt.demandDownVariation) : demand;
                            // Converts one unit of the demand's cost unit into the output finance
                            // unit. The factor scales revenue and both penalties.
                            double revenueCostCoeff = scenario.getUnitConverter().convertUnits(1, dd.getCostUnit(), cOpt.outputFinanceUnit);
                            double revenue = dd.getRevenue() * revenueCostCoeff;
                            for (Product p : dd.getProduct().list()) {
                                double productRevenue = revenue;
                                // A demand without its own revenue uses each product's price,
                                // converted from that product's cost unit.
                                if (revenue == 0) {
                                    double priceCostCoeff = scenario.getUnitConverter().convertUnits(1, p.getCostUnit(), cOpt.outputFinanceUnit);
                                    productRevenue = p.getPrice() * priceCostCoeff;
                                }
                                cv.addCustomerInFlow(cplex, dd, productRevenue, minDemand, maxDemand,
                                        dd.getDownPenalty() * revenueCostCoeff,
                                        dd.getUpPenalty() * revenueCostCoeff,
                                        false, 0.0, period, p);
                                // Maximum demand is summed per product over all demands, customers
                                // and periods. For example, maxima of 120 and 80 in two periods
                                // give a big-M of 200 before BOM propagation.
                                bigMs.put(p, maxDemand + bigMs.getOrDefault(p, 0.0));
                            }
                        }
                    }
                }

                {
                    cOpt.updateStatus(Messages.CPLEXProblem_Preparing_data_Creating_sites_constraints);
                    log.debug("Creating sites constraints");
                    List<LinearSiteConstraint> linSiteConstraints = scenario.getPersistablesInclParentFilterExcluded(LinearSiteConstraint.class);
                    // Sorting fixes the creation order used by addLSC further below.
                    linSiteConstraints.sort(lscComparator);
                    {
                        // Propagates each product's demand through BOMs. Each product's demand
                        // total seeds a ProductDemand, and its bigMs entry is reset to 0 so the
                        // propagated total can replace it. Each component and sub-product records
                        // a dependency on the end product with ratio component quantity / BOM
                        // quantity. For example, a BOM making 2 units from 6 of a component gives
                        // ratio 3.
                        Map<Product, ProductDemand> demand = new HashMap<>();
                        List<BOM> boms = scenario.getPersistablesInclParentFilterExcluded(BOM.class);
                        for (BOM bom : boms) {
                            if (cOpt.interrupted) {
                                return;
                            }
                            Product p = bom.getEndProduct();
                            ProductDemand pd = demand.get(p);
                            if (pd == null) {
                                pd = new ProductDemand(p);
                                pd.setVal(bigMs.getOrDefault(p, 0.0));
                                bigMs.put(p, 0.0);
                                demand.put(p, pd);
                            }
                            for (BOMString bs : bom.getComponents()) {
                                if (cOpt.interrupted) {
                                    return;
                                }
                                ProductDemand pds = demand.get(bs.getProduct());
                                if (pds == null) {
                                    pds = new ProductDemand(bs.getProduct());
                                    pds.setVal(bigMs.getOrDefault(bs.getProduct(), 0.0));
                                    bigMs.put(bs.getProduct(), 0.0);
                                    demand.put(bs.getProduct(), pds);
                                }
                                pds.addVal(pd, bs.getQuantity() / bom.getQuantity());
                            }
                            for (BOMString bs : bom.getSubProducts()) {
                                if (cOpt.interrupted) {
                                    return;
                                }
                                ProductDemand pds = demand.get(bs.getProduct());
                                if (pds == null) {
                                    pds = new ProductDemand(bs.getProduct());
                                    pds.setVal(bigMs.getOrDefault(bs.getProduct(), 0.0));
                                    bigMs.put(bs.getProduct(), 0.0);
                                    demand.put(bs.getProduct(), pds);
                                }
                                pds.addVal(pd, bs.getQuantity() / bom.getQuantity());
                            }
                        }
                        List<ProductDemand> totalDemand = new ArrayList<>();
                        try {
                            // Repeatedly takes a product with no pending dependencies (type false)
                            // and moves it to the result. It then clears that product from every
                            // remaining product's dependency map, passing the ratio times its
                            // simpleValue to setVal. A product whose map becomes empty is marked
                            // resolved.
                            while (!demand.isEmpty()) {
                                if (cOpt.interrupted) {
                                    return;
                                }
                                // When products remain but none is resolved, they depend on each
                                // other in a cycle. The exception leads to the catch below, which
                                // keeps their values as they stand.
                                ProductDemand pd = demand.values().stream().filter(dem -> !dem.type).findFirst().orElseThrow(Exception::new);
                                demand.remove(pd.p);
                                totalDemand.add(pd);
                                demand.values().forEach(dem -> {
                                    if (dem.complexValue == null) {
                                        return;
                                    }
                                    Double val = dem.complexValue.remove(pd);
                                    if (val != null) {
                                        dem.setVal(val * pd.simpleValue);
                                        if (dem.complexValue.isEmpty()) {
                                            dem.type = false;
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            log.debug("A cycle was found! Check inputs.");
                            totalDemand.addAll(demand.values());
                        }
                        // Resolved totals are added back into bigMs, replacing the demand sums
                        // that were reset to 0 above.
                        for (ProductDemand pd: totalDemand) {
                            Product p = (Product) pd.p;
                            bigMs.put(p, pd.simpleValue + bigMs.getOrDefault(p, 0.0));
                        }
                        // A site constraint's initial stock is added once for every period, site
                        // and product combination. For example, 2 periods, 3 sites and stock 10
                        // add 60 to each listed product.
                        for (LinearSiteConstraint lc : linSiteConstraints) {
                            for (com.garlania.data.no.period.TimePeriod ignored : lc.getTimePeriod().list()) {
                                for (ISourceData ignored1 : lc.getFlatSites()) {
                                    for (Product p : lc.getProducts().list()) {
                                        bigMs.put(p, lc.getInitialStock() + bigMs.getOrDefault(p, 0.0));
                                    }
                                }
                            }
                        }
                    }

                    // Fixed flow values add to bigMs once per period, source, destination and
                    // product combination. After this loop bigMs is complete, before any storage
                    // or flow variable is created.
                    List<LinearFlowConstraint> linFlowConstraints = scenario.getPersistablesInclParentFilterExcluded(LinearFlowConstraint.class);
                    linFlowConstraints.sort(lfcComparator);
                    for (LinearFlowConstraint lc: linFlowConstraints) {
                        if (!lc.isFixed()) {
                            continue;
                        }
                        for (com.garlania.data.no.period.TimePeriod ignored : lc.getTimePeriod().list()) {
                            for (ISourceData ignored1 : lc.getFlatSites()) {
                                for (IDestinationData ignored2 : lc.getFlatDestinations()) {
                                    for (Product p : lc.getProducts().list()) {
                                        bigMs.put(p, lc.getFixedValue() + bigMs.getOrDefault(p, 0.0));
                                    }
                                }
                            }
                        }
                    }

                    // Storage variables are created in comparator order. Constraints with an
                    // internal expression are recorded for the later pass.
                    for (LinearSiteConstraint lc : linSiteConstraints) {
                        addLSC(lc);
                        if (lc.getInternalExpression() != null) {
                            lscWithInternalVars.add(lc);
                        }
                    }

                    List<ProductionPolicy> productionPolicies = scenario.getPersistablesInclParentFilterExcluded(ProductionPolicy.class);
                    // Each period of a production policy must have a SinglePeriodProblem.
                    for (ProductionPolicy pp : productionPolicies) {
                        for (com.garlania.data.no.period.TimePeriod period : pp.getTimePeriod().list()) {
                            SinglePeriodProblem spp = probByPeriods.get(period);
                            spp.addProduction(pp);
                        }
                    }

                    cOpt.updateStatus(Messages.CPLEXProblem_Preparing_data_Creating_flows_constraints);
                    log.debug("Creating flows constraints");
                    {
                        log.debug("Total number of LFC: " + linFlowConstraints.size());
                        // Logs progress about every 1% of the flow constraints, at least every
                        // one. For example, with 250 constraints the step is 2. At counter 50
                        // after 10 s the log reads 20% with an estimated total of 50 s.
                        int step = Math.max(1, linFlowConstraints.size() / 100);
                        int counter = 0;
                        long startTime = System.currentTimeMillis();
                        for (LinearFlowConstraint lc : linFlowConstraints) {
                            counter++;
                            if (counter % step == 0) {
                                long curTime = System.currentTimeMillis();
                                long elapsed = curTime - startTime;
                                log.debug("Completed: " + (double) counter / linFlowConstraints.size() * 100 + "%." +
                                        " Elapsed: " + elapsed / 1000 + "sec.," +
                                        " Estimated: " + elapsed / ((double) counter / linFlowConstraints.size()) / 1000 + "sec.");
                            }
                            addLFC(lc);
                            if (lc.getInternalExpression() != null) {
                                lfcWithInternalVars.add(lc);
                            }
                        }

                        // Non-excluded paths are added to each period they cover, after all flow
                        // constraints exist.
                        for (PathData path : scenario.getPersistables(true, PathData.class).filterExcluded()) {
                            for (com.garlania.data.no.period.TimePeriod tp : path.getTimePeriod().list()) {
                                SinglePeriodProblem spp = probByPeriods.get(tp);
                                spp.addVFC(path);
                            }
                        }
                    }


                }

                log.debug("Init multiple flows constraints");
                // Multi-constraints are initialised only after every individual flow and storage
                // variable exists, and before they add objective terms.
                for (MultipleFlowsConstraint mfc: multipleFlowsConstraints) {
                    mfc.init();
                }

                log.debug("Init storage constraints");
                for (MultipleStoragesConstraint msc: multipleStoragesConstraints) {
                    msc.init();
                }

                log.debug("Creating objective");
                // Each period adds its own terms before the multi-constraints add theirs.
                for (com.garlania.data.no.period.TimePeriod period : periods) {
                    SinglePeriodProblem spp = probByPeriods.get(period);
                    spp.addToObj();
                }

                {
                    log.debug("Adding multiple flows constraints");
                    for (MultipleFlowsConstraint mfc : multipleFlowsConstraints) {
                        mfc.addToObj(this);
                    }
                }

                {
                    log.debug("Adding multiple storages constraints");
                    for (MultipleStoragesConstraint msc : multipleStoragesConstraints) {
                        msc.addToObj(this);
                    }
                }

                {
                    // Builds the extra constraints of each flow constraint with an internal
                    // expression. Its flow keys are fetched, and an index array is made from the
                    // dimensions it expands. IndexSet collects the values each index takes in
                    // those keys, and one constraint is then built for every combination of
                    // values.
                    for (LinearFlowConstraint lfc : lfcWithInternalVars) {
                        ResultSet<IndexArrayKey> lfcExpressions = lfcIndexed.retrieve(QueryFactory.equal(IndexArrayKey.IPLE, lfc));

                        IndexSet is = new IndexSet();
                        LinearIndexArray lia = new LinearIndexArray();
                        if (lfc.isExpandSources()) {
                            lia.setF(LinearIndex.FROM);
                        }
                        if (lfc.isExpandDestinations()) {
                            lia.setT(LinearIndex.TO);
                        }
                        if (lfc.isExpandProducts()) {
                            lia.setP(LinearIndex.PRODUCT);
                        }
                        if (lfc.isExpandPeriods()) {
                            lia.setTp(LinearIndex.PERIOD);
                        }

                        lfcExpressions.forEach(k -> is.addKey(lia, k));

                        Map.Entry<LinearIndex, Set<Object>>[] array = new Map.Entry[0];
                        array = is.getItemsSetByIndex().entrySet().toArray(array);
                        int i = 0;
                        Map<LinearIndex, Object> key = new HashMap<>();
                        recursiveFlowIntervalExpressionConstruction(lfc, array, i, lia, key);
                    }

                    // Same procedure for site constraints with an internal expression, using the
                    // site, product and period indexes and the storage keys.
                    for (LinearSiteConstraint lsc : lscWithInternalVars) {
                        ResultSet<IndexArrayKey> lscExpressions = lscIndexed.retrieve(QueryFactory.equal(IndexArrayKey.IPLE, lsc));

                        IndexSet is = new IndexSet();
                        LinearIndexArray lia = new LinearIndexArray();
                        if (lsc.isExpandSites()) {
                            lia.setS(LinearIndex.SITE);
                        }
                        if (lsc.isExpandProducts()) {
                            lia.setP(LinearIndex.PRODUCT);
                        }
                        if (lsc.isExpandPeriods()) {
                            lia.setTp(LinearIndex.PERIOD);
                        }

                        lscExpressions.forEach(k -> is.addKey(lia, k));

                        Map.Entry<LinearIndex, Set<Object>>[] array = new Map.Entry[0];
                        array = is.getItemsSetByIndex().entrySet().toArray(array);
                        int i = 0;
                        Map<LinearIndex, Object> key = new HashMap<>();
                        recursiveStorageIntervalExpressionConstruction(lsc, array, i, lia, key);
                    }

                }

                {
                    List<LinearCustomConstraint> linCustomConstraints = scenario.getPersistablesInclParentFilterExcluded(LinearCustomConstraint.class);
                    for (LinearCustomConstraint lcc : linCustomConstraints) {
                        // Expression-type entries add no constraint of their own. processLE still
                        // evaluates them when another expression refers to them by name.
                        if (lcc.isExpression()) {
                            continue;
                        }
                        LinearExpression leLHS = lcc.getLhs();
                        LinearExpression leRHS = lcc.getRhs();
                        // LIMIT_INPUTS and LIMIT_OUTPUTS right sides count distinct counterparts
                        // through processLimiter instead of comparing two expressions.
                        if (leRHS.getRhsType() == RhsType.LIMIT_INPUTS || leRHS.getRhsType() == RhsType.LIMIT_OUTPUTS) {
                            processLimiter(lcc);
                            continue;
                        }
                        // Both sides fill one IndexSet, so the combinations cover every index used
                        // on either side.
                        IndexSet is = new IndexSet();
                        Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> lhs = processLE(leLHS, is, null);
                        Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> rhs = processLE(leRHS, is, null);
                        Map.Entry<LinearIndex, Set<Object>>[] array = new Map.Entry[0];
                        array = is.getItemsSetByIndex().entrySet().toArray(array);
                        int i = 0;
                        Map<LinearIndex, Object> key = new HashMap<>();
                        recursiveExpressionConstruction(lcc, lhs, rhs, array, i, key);
                    }
                }

                {
                    List<IndicatorConstraint> indicatorsList = scenario.getPersistablesInclParentFilterExcluded(IndicatorConstraint.class);
                    for (IndicatorConstraint ic : indicatorsList) {
                        LinearRange ifRange = ic.getIfRange();
                        IloRange ifR = getIloRange(ifRange);

                        LinearRange thenRange = ic.getThenRange();
                        IloRange thenR = getIloRange(thenRange);

                        // The indicator requires the then-range to hold whenever the if-range
                        // holds.
                        allConstraints.put(cplex.add(cplex.ifThen(ifR, thenR)), new ConstraintLink(CLType.I_C, ic));
                    }
                }

                List<ObjectiveMember> objMembers = scenario.getPersistablesInclParentFilterExcluded(ObjectiveMember.class);
                for (ObjectiveMember om : objMembers) {
                    // Only keys under the empty index array form the member's expression. Indexed
                    // terms and members with no such keys are skipped.
                    IndexedCollection<IndexArrayKey> exprMap = processLE(om.getExpression(), new IndexSet(), null).get(new LinearIndexArray());
                    IloNumExpr ex = exprMap == null ? null : exprMap.stream().map(IndexArrayKey::getExpression).reduce(sumExpressions).orElse(null);
                    if (ex == null) {
                        continue;
                    }
                    objectiveMembers.put(om, ex);
                    if (om.isAddToObjective()) {
                        // Members are subtracted because the model minimises. For example, with
                        // revenue expression R, minimising objExpr - R maximises R.
                        objExpr = cplex.diff(objExpr, ex);
                    }
                }

                // The objective is set last, after every term has been added to objExpr.
                cplex.addMinimize(objExpr);

                log.debug("Problem defined");
            }
        } catch (IloException e) {
            // An IloException ends setup here and is passed on, so no partly built model is
            // solved.
            log.debug("Exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Used for all four collections despite the parameter name. The six attributes are the ones
     * every later query filters on.
     */
    private static void addIndexesToCollection(IndexedCollection<IndexArrayKey> lscIndexed) {
        lscIndexed.addIndex(HashIndex.onAttribute(IndexArrayKey.SITE));
        lscIndexed.addIndex(HashIndex.onAttribute(IndexArrayKey.FROM));
        lscIndexed.addIndex(HashIndex.onAttribute(IndexArrayKey.TO));
        lscIndexed.addIndex(HashIndex.onAttribute(IndexArrayKey.PRODUCT));
        lscIndexed.addIndex(HashIndex.onAttribute(IndexArrayKey.PERIOD));
        lscIndexed.addIndex(HashIndex.onAttribute(IndexArrayKey.IPLE));
    }

    /**
     * Walks the Cartesian product of index values depth first. Each level writes its own index
     * into the shared key map before descending, and each full combination calls the termination.
     * With no indexes the termination runs once with an empty key. For example, PRODUCT {p1,p2}
     * with PERIOD {t1,t2,t3} produces six constraints.
     */
    private void recursiveExpressionConstruction(ILinearConstraint lcc, Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> lhs, Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> rhs, Map.Entry<LinearIndex, Set<Object>>[] array, int i, Map<LinearIndex, Object> key) {
        if (array.length != 0) {
            Map.Entry<LinearIndex, Set<Object>> e = array[i];
            for (Object o : e.getValue()) {
                key.put(e.getKey(), o);
                if (i < array.length - 1) {
                    recursiveExpressionConstruction(lcc, lhs, rhs, array, i + 1, key);
                } else {
                    recursiveExpressionConstructionTermination(lcc, lhs, rhs, key);
                }
            }
        } else {
            recursiveExpressionConstructionTermination(lcc, lhs, rhs, key);
        }
    }

    /**
     * Compares both sides for one index combination. EQ is linked as C_EQ, LE as C_UB and anything
     * else as GE with C_LB. A failure is logged at debug level, and only that combination is
     * skipped.
     */
    private void recursiveExpressionConstructionTermination(ILinearConstraint lcc, Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> lhs, Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> rhs, Map<LinearIndex, Object> key) {
        try {
            IloNumExpr lhsExpr = buildExpression(lhs, key);
            IloNumExpr rhsExpr = buildExpression(rhs, key);
            if (lhsExpr == null || rhsExpr == null) {
                return;
            }
            if (lcc.getConstraintType().equals(ConstraintType.EQ)) {
                allConstraints.put(cplex.addEq(lhsExpr, rhsExpr), new ConstraintLink(CLType.C_EQ, lcc));
            } else if (lcc.getConstraintType().equals(ConstraintType.LE)) {
                allConstraints.put(cplex.addLe(lhsExpr, rhsExpr), new ConstraintLink(CLType.C_UB, lcc));
            } else {
                allConstraints.put(cplex.addGe(lhsExpr, rhsExpr), new ConstraintLink(CLType.C_LB, lcc));
            }
        } catch (Exception exception) {
            log.debug("CPLEX exception when building " + lcc, exception);
        }
    }

    /**
     * For each index-array group, sums the keys matching the current combination, or uses 0 if
     * none match. The group sums are then added together, and a map with no groups also gives 0.
     */
    private IloNumExpr buildExpression(Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> lhs, Map<LinearIndex, Object> key) {
        return lhs.entrySet().stream().map(entry -> {
            LinearIndexArray ar = entry.getKey();
            Query<IndexArrayKey> q = buildQuery(key, ar);
            return entry.getValue().retrieve(q).stream().map(IndexArrayKey::getExpression).reduce(sumExpressions).orElseGet(() -> {
                try {
                    return cplex.constant(0.0);
                } catch (IloException e) {
                    throw new RuntimeException(e);
                }
            });
        }).reduce(sumExpressions).orElseGet(() -> {
            try {
                return cplex.constant(0.0);
            } catch (IloException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @NotNull
    private Query<IndexArrayKey> buildQuery(Map<LinearIndex, Object> key, LinearIndexArray ar) {
        Query<IndexArrayKey> q = QueryFactory.all(IndexArrayKey.class);
        if (ar.getS() != null && key.get(ar.getS()) != null) {
            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.SITE, key.get(ar.getS())), QueryFactory.equal(IndexArrayKey.SITE, Key.ANY)));
        }
        if (ar.getF() != null && key.get(ar.getF()) != null) {
            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.FROM, key.get(ar.getF())), QueryFactory.equal(IndexArrayKey.FROM, Key.ANY)));
        }
        if (ar.getT() != null && key.get(ar.getT()) != null) {
            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.TO, key.get(ar.getT())), QueryFactory.equal(IndexArrayKey.TO, Key.ANY)));
        }
        if (ar.getP() != null && key.get(ar.getP()) != null) {
            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.PRODUCT, key.get(ar.getP())), QueryFactory.equal(IndexArrayKey.PRODUCT, Key.ANY)));
        }
        if (ar.getTp() != null && key.get(ar.getTp()) != null) {
            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.PERIOD, key.get(ar.getTp())), QueryFactory.equal(IndexArrayKey.PERIOD, Key.ANY)));
        }
        return q;
    }

    /**
     * Same depth-first walk as recursiveExpressionConstruction, for a flow constraint's internal
     * expression.
     */
    private void recursiveFlowIntervalExpressionConstruction(LinearFlowConstraint lc, Map.Entry<LinearIndex, Set<Object>>[] array, int i, LinearIndexArray lia, Map<LinearIndex, Object> key) {
        if (array.length != 0) {
            Map.Entry<LinearIndex, Set<Object>> e = array[i];
            for (Object o : e.getValue()) {
                key.put(e.getKey(), o);
                if (i < array.length - 1) {
                    recursiveFlowIntervalExpressionConstruction(lc, array, i + 1, lia, key);
                } else {
                    recursiveFlowIntervalExpressionConstructionTermination(lc, lia, key);
                }
            }
        } else {
            recursiveFlowIntervalExpressionConstructionTermination(lc, lia, key);
        }
    }

    /**
     * The left side sums this flow constraint's keys matching the combination. The right side sums
     * coefficient times matching storage keys from lscIndexed, with no filter on the owning
     * constraint, so matching storage of any site constraint counts.
     */
    private void recursiveFlowIntervalExpressionConstructionTermination(LinearFlowConstraint lc, LinearIndexArray lia, Map<LinearIndex, Object> key) {
        try {
            IloNumExpr[] lhsExpr = new IloNumExpr[]{cplex.numExpr()};
            IloNumExpr[] rhsExpr = new IloNumExpr[]{cplex.numExpr()};
            And<IndexArrayKey> qLHS = QueryFactory.and(
                    buildQuery(key, lia),
                    QueryFactory.equal(IndexArrayKey.IPLE, lc)
            );
            lfcIndexed.retrieve(qLHS)
                    .forEach(term -> {
                        try {
                            lhsExpr[0] = cplex.sum(lhsExpr[0], term.getExpression());
                        } catch (IloException e) {
                            log.error(e.getMessage(), e);
                        }
                    });
            LinearExpression leRHS = lc.getInternalExpression();
            for (LEMember member : leRHS.getMembers()) {
                Query<IndexArrayKey> q = QueryFactory.all(IndexArrayKey.class);
                if (lia.getP() != null && key.get(lia.getP()) != null) {
                    q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.PRODUCT, key.get(lia.getP())), QueryFactory.equal(IndexArrayKey.PRODUCT, Key.ANY)));
                }
                if (lia.getTp() != null && key.get(lia.getTp()) != null) {
                    q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.PERIOD, key.get(lia.getTp())), QueryFactory.equal(IndexArrayKey.PERIOD, Key.ANY)));
                }
                // Storage is matched at the current source for SourceStorage or at the current
                // destination for DestinationStorage. Each case only narrows the query and does
                // not fall through, since arrow-form switch cases never do.
                switch (member.getInternalVariableType()) {
                    case SourceStorage -> {
                        if (lia.getF() != null && key.get(lia.getF()) != null) {
                            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.SITE, key.get(lia.getF())), QueryFactory.equal(IndexArrayKey.SITE, Key.ANY)));
                        }
                    }
                    case DestinationStorage -> {
                        if (lia.getT() != null && key.get(lia.getT()) != null) {
                            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.SITE, key.get(lia.getT())), QueryFactory.equal(IndexArrayKey.SITE, Key.ANY)));
                        }
                    }
                    default -> {
                        // only storage members contribute to a flow constraint
                        continue;
                    }
                }
                lscIndexed.retrieve(q).forEach(keyRight -> {
                    try {
                        rhsExpr[0] = cplex.sum(rhsExpr[0], cplex.prod(member.getCoeff(), keyRight.getExpression()));
                    } catch (IloException e) {
                        log.error(e.getMessage(), e);
                    }
                });
            }
            // Constraint type maps to the comparison and link type as in
            // recursiveExpressionConstructionTermination.
            if (lc.getConstraintType().equals(ConstraintType.EQ)) {
                allConstraints.put(cplex.addEq(lhsExpr[0], rhsExpr[0]), new ConstraintLink(CLType.C_EQ, lc));
            } else if (lc.getConstraintType().equals(ConstraintType.LE)) {
                allConstraints.put(cplex.addLe(lhsExpr[0], rhsExpr[0]), new ConstraintLink(CLType.C_UB, lc));
            } else {
                allConstraints.put(cplex.addGe(lhsExpr[0], rhsExpr[0]), new ConstraintLink(CLType.C_LB, lc));
            }
        } catch (Exception exception) {
            log.debug("CPLEX exception when building internal expression for " + lc, exception);
        }
    }

    /**
     * Same depth-first walk, for a site constraint's internal expression.
     */
    private void recursiveStorageIntervalExpressionConstruction(LinearSiteConstraint lc, Map.Entry<LinearIndex, Set<Object>>[] array, int i, LinearIndexArray lia, Map<LinearIndex, Object> key) {
        if (array.length != 0) {
            Map.Entry<LinearIndex, Set<Object>> e = array[i];
            for (Object o : e.getValue()) {
                key.put(e.getKey(), o);
                if (i < array.length - 1) {
                    recursiveStorageIntervalExpressionConstruction(lc, array, i + 1, lia, key);
                } else {
                    recursiveStorageIntervalExpressionConstructionTermination(lc, lia, key);
                }
            }
        } else {
            recursiveStorageIntervalExpressionConstructionTermination(lc, lia, key);
        }
    }

    /**
     * The left side sums this site constraint's storage keys matching the combination. Right-side
     * members read flows from lfcIndexed, narrowed by product and period, and by site when sites
     * are expanded.
     */
    private void recursiveStorageIntervalExpressionConstructionTermination(LinearSiteConstraint lc, LinearIndexArray lia, Map<LinearIndex, Object> key) {
        try {
            IloNumExpr[] lhsExpr = new IloNumExpr[]{cplex.numExpr()};
            IloNumExpr[] rhsExpr = new IloNumExpr[]{cplex.numExpr()};
            And<IndexArrayKey> qLHS = QueryFactory.and(
                    buildQuery(key, lia),
                    QueryFactory.equal(IndexArrayKey.IPLE, lc)
            );
            lscIndexed.retrieve(qLHS)
                    .forEach(term -> {
                        try {
                            lhsExpr[0] = cplex.sum(lhsExpr[0], term.getExpression());
                        } catch (IloException e) {
                            log.error(e.getMessage(), e);
                        }
                    });
            LinearExpression leRHS = lc.getInternalExpression();
            for (LEMember member : leRHS.getMembers()) {
                Query<IndexArrayKey> q = QueryFactory.all(IndexArrayKey.class);
                if (lia.getP() != null && key.get(lia.getP()) != null) {
                    q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.PRODUCT, key.get(lia.getP())), QueryFactory.equal(IndexArrayKey.PRODUCT, Key.ANY)));
                }
                if (lia.getTp() != null && key.get(lia.getTp()) != null) {
                    q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.PERIOD, key.get(lia.getTp())), QueryFactory.equal(IndexArrayKey.PERIOD, Key.ANY)));
                }
                // A site matches as the flow's destination for inbound members and as its source
                // for outbound ones. Other member types leave the site unfiltered.
                if (lia.getS() != null && key.get(lia.getS()) != null) {
                    switch (member.getInternalVariableType()) {
                        case InFlow, InFlowExists -> {
                            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.TO, key.get(lia.getS())), QueryFactory.equal(IndexArrayKey.TO, Key.ANY)));
                        }
                        case OutFlow, OutFlowExists -> {
                            q = QueryFactory.and(q, QueryFactory.or(QueryFactory.equal(IndexArrayKey.FROM, key.get(lia.getS())), QueryFactory.equal(IndexArrayKey.FROM, Key.ANY)));
                        }
                    }
                }
                switch (member.getInternalVariableType()) {
                    case InFlow, OutFlow -> lfcIndexed.retrieve(q).forEach(keyRight -> {
                        try {
                            rhsExpr[0] = cplex.sum(rhsExpr[0], cplex.prod(member.getCoeff(), keyRight.getExpression()));
                        } catch (IloException e) {
                            log.error(e.getMessage(), e);
                        }
                    });
                    // An existence member adds coefficient times a new boolean, then ties that
                    // boolean to the matching flows. With big-M on and a positive bound for the
                    // product, flows <= bigM * b, so b = 0 forces them to 0. Otherwise an if-then
                    // says b = 0 implies the flow sum is 0. For example, bigM 500 allows up to 500
                    // units only when b is 1.
                    case InFlowExists, OutFlowExists -> {
                        IloNumVar boolVariable = cplex.boolVar();
                        rhsExpr[0] = cplex.sum(rhsExpr[0], cplex.prod(member.getCoeff(), boolVariable));
                        IloNumExpr[] flowsSum = new IloNumExpr[]{cplex.numExpr()};
                        lfcIndexed.retrieve(q).forEach(keyRight -> {
                            try {
                                flowsSum[0] = cplex.sum(flowsSum[0], keyRight.getExpression());
                            } catch (IloException e) {
                                log.error(e.getMessage(), e);
                            }
                        });
                        // When products are not expanded the key has no product entry, the lookup
                        // finds nothing, and bigM is 0. The if-then branch is then used.
                        double bigM = bigMs.getOrDefault(key.get(lia.getP()), 0.0);
                        if (useBigM && bigM > 0) {
                            allConstraints.put(cplex.addLe(flowsSum[0], cplex.prod(bigM, boolVariable)), new ConstraintLink(CLType.C_EQ, lc));
                        } else {
                            IloRange ifR = cplex.range(0, boolVariable, 0);
                            IloRange thenR = cplex.range(0, flowsSum[0], 0);
                            allConstraints.put(cplex.ifThen(ifR, thenR), new ConstraintLink(CLType.C_EQ, lc));
                        }
                    }
                }
            }
            if (lc.getConstraintType().equals(ConstraintType.EQ)) {
                allConstraints.put(cplex.addEq(lhsExpr[0], rhsExpr[0]), new ConstraintLink(CLType.C_EQ, lc));
            } else if (lc.getConstraintType().equals(ConstraintType.LE)) {
                allConstraints.put(cplex.addLe(lhsExpr[0], rhsExpr[0]), new ConstraintLink(CLType.C_UB, lc));
            } else {
                allConstraints.put(cplex.addGe(lhsExpr[0], rhsExpr[0]), new ConstraintLink(CLType.C_LB, lc));
            }
        } catch (Exception exception) {
            log.debug("CPLEX exception when building internal expression for " + lc, exception);
        }
    }

    /**
     * Sums the expression's keys under the empty index array into lb <= expr <= ub. The expression
     * must produce keys under that array.
     */
    private IloRange getIloRange(LinearRange ifRange) throws IloException {
        LinearExpression ifExpression = ifRange.getExpression();
        IndexedCollection<IndexArrayKey> ifExprMap = processLE(ifExpression, new IndexSet(), null).get(new LinearIndexArray());
        IloNumExpr[] ifExpr = new IloNumExpr[]{cplex.numExpr()};
        ifExprMap.forEach(key -> {
            try {
                ifExpr[0] = cplex.sum(ifExpr[0], key.getExpression());
            } catch (IloException e) {
                log.error(e.getMessage(), e);
            }
        });
        return cplex.range(ifRange.getLb(), ifExpr[0], ifRange.getUb());
    }

    /**
     * Adds a cost term into the single key registered for the default cost of this type. The type
     * must have a DefaultCost, and its name must hold exactly one key, or uniqueResult throws.
     */
    public void addToObj(CostType type, IloNumExpr expr) throws IloException {
        DefaultCost dc = defaultCosts.get(type);
        IndexedCollection<IndexArrayKey> keyList = ipleExprByIndexKey.get(dc.getName()).get(new LinearIndexArray());
        IndexArrayKey key = keyList.retrieve(QueryFactory.all(IndexArrayKey.class)).uniqueResult();
        IloNumExpr objPart = key.getExpression();
        if (objPart != null) {
            key.setExpression(cplex.sum(objPart, expr));
        }
    }

    /**
     * Bounds, in each period and for each limited facility, how many distinct counterparts
     * exchange flow with it. Counterparts are sources when inputs are limited and destinations
     * when outputs are. The left side is the sum of every key of the limiter's left expression,
     * across all index arrays.
     */
    private void processLimiter(LinearCustomConstraint lcc) throws IloException {
        LinearExpression leLHS = lcc.getLhs();
        Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> lhsMap = processLE(leLHS, new IndexSet(), null);
        List<IloNumExpr> lhsList = new ArrayList<>();
        lhsMap.forEach((k, v) -> {
            v.forEach(key -> lhsList.add(key.getExpression()));
        });
        IloNumExpr lhs = cplex.sum(lhsList.toArray(new IloNumExpr[0]));


        LinearExpression leRHS = lcc.getRhs();
        boolean inputs = leRHS.getRhsType() == RhsType.LIMIT_INPUTS;
        // Flows of the period are grouped by limited facility, then counterpart, then product.
        // Only flows touching the flattened limited site in the chosen direction are kept.
        for (SinglePeriodProblem spp : probByPeriods.values()) {
            Map<IFacilityData, Map<IFacilityData, Map<Product, List<SourceDestinationProductFlowVT>>>>
                    flowsByDestSourceProd = new HashMap<>();
            List<FacilityData> listOfFacilities = PersistableUtilities.getFlatFacilitiesList(leRHS.getLimitSite());
            for (SourceDestinationProductFlowVT sdpf : spp.flows) {
                if (!listOfFacilities.contains(inputs ? sdpf.to : sdpf.from)) {
                    continue;
                }
                Map<IFacilityData, Map<Product, List<SourceDestinationProductFlowVT>>> flowsBySourceProd =
                        flowsByDestSourceProd.computeIfAbsent(inputs ? sdpf.to : sdpf.from, k -> new HashMap<>());
                Map<Product, List<SourceDestinationProductFlowVT>> mapflowsByProd =
                        flowsBySourceProd.computeIfAbsent(inputs ? sdpf.from : sdpf.to, k -> new HashMap<>());
                List<SourceDestinationProductFlowVT> list = mapflowsByProd.computeIfAbsent(sdpf.p, k -> new ArrayList<>());
                list.add(sdpf);
            }

            /*
             * Create another set of binary variables for limit
             * This set of binary variables is equal to 1 if given source/destination sets
             * Non-zero for source/product flow in respective direction
             */
            for (Map.Entry<IFacilityData, Map<IFacilityData, Map<Product, List<SourceDestinationProductFlowVT>>>> e : flowsByDestSourceProd.entrySet()) {
                // Each counterpart gets one boolean. Each product's flows from that counterpart
                // are capped at bigM times the boolean, so a product without a positive bigMs
                // entry is held at 0. The left side is then compared with the count of booleans.
                // For example, LIMIT_INPUTS, LE and left side 2 let a destination receive from at
                // most 2 sources in a period. A facility with no flows in a period gets no
                // constraint.
                IloNumExpr sumOfBools = cplex.numExpr();
                for (Map.Entry<IFacilityData, Map<Product, List<SourceDestinationProductFlowVT>>> ee : e.getValue().entrySet()) {
                    IloNumVar sBool = cplex.boolVar();
                    sumOfBools = cplex.sum(sumOfBools, sBool);
                    Map<Product, List<SourceDestinationProductFlowVT>> mapflowsByProd = ee.getValue();
                    for (Product p : mapflowsByProd.keySet()) {
                        IloNumExpr allProductFlowsExpr = cplex.numExpr();
                        double bigM = bigMs.getOrDefault(p, 0.0);
                        for (SourceDestinationProductFlowVT sdpf : mapflowsByProd.get(p)) {
                            allProductFlowsExpr = cplex.sum(allProductFlowsExpr, sdpf.flowVar.flow);
                        }
                        allConstraints.put(cplex.addLe(allProductFlowsExpr, cplex.prod(bigM, sBool)), new ConstraintLink(CLType.C_C, lcc));
                    }
                }
                if (lcc.getConstraintType().equals(ConstraintType.EQ)) {
                    allConstraints.put(cplex.addEq(lhs, sumOfBools), new ConstraintLink(CLType.C_C, lcc));
                } else if (lcc.getConstraintType().equals(ConstraintType.LE)) {
                    allConstraints.put(cplex.addLe(lhs, sumOfBools), new ConstraintLink(CLType.C_C, lcc));
                } else {
                    allConstraints.put(cplex.addGe(lhs, sumOfBools), new ConstraintLink(CLType.C_C, lcc));
                }
            }
        }
    }

    /**
     * Converts a LinearExpression into CPLEX expressions grouped by index array
     * @param le LinearExpression
     * @param indexSet IndexSet
     * @param liaKey LinearIndexArray
     * @return map of index arrays
     * @throws IloException Ilog exception
     */
    private Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> processLE(LinearExpression le, IndexSet indexSet, LinearIndexArray liaKey) throws IloException {
        // A missing expression counts as the constant 0 under the empty index array.
        Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> result = new HashMap<>();
        if (le == null) {
            IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
            IndexArrayKey k = new IndexArrayKey();
            k.setExpression(cplex.constant(0));
            keyList.add(k);
            return result;
        }
        // Variable-type expressions create a fresh decision variable instead of reading members.
        // Infinite bounds are clamped to the largest finite double.
        if (le.getRhsType() == RhsType.CONT_VAR) {
            double lb = le.getLowerBound();
            double ub = le.getUpperBound();
            if (lb == Double.NEGATIVE_INFINITY) {
                lb = -Double.MAX_VALUE;
            }
            if (ub == Double.POSITIVE_INFINITY) {
                ub = Double.MAX_VALUE;
            }
            IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
            IndexArrayKey k = new IndexArrayKey();
            k.setExpression(cplex.numVar(lb, ub));
            keyList.add(k);

            return result;
        }
        // Finite bounds are truncated by the int cast, so 2.7 becomes 2 and -1.5 becomes -1.
        // Infinite bounds become the int extremes.
        if (le.getRhsType() == RhsType.INT_VAR) {
            double lb = le.getLowerBound();
            double ub = le.getUpperBound();
            int iLB;
            int iUB;
            if (lb == Double.NEGATIVE_INFINITY) {
                iLB = Integer.MIN_VALUE;
            } else {
                iLB = (int) lb;
            }
            if (ub == Double.POSITIVE_INFINITY) {
                iUB = Integer.MAX_VALUE;
            } else {
                iUB = (int) ub;
            }
            IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
            IndexArrayKey k = new IndexArrayKey();
            k.setExpression(cplex.intVar(iLB, iUB));
            keyList.add(k);
            return result;
        }
        if (le.getRhsType() == RhsType.BOOL_VAR) {
            IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
            IndexArrayKey k = new IndexArrayKey();
            k.setExpression(cplex.boolVar());
            keyList.add(k);
            return result;
        }
        // A lower bound of 0 or less yields the constant 0. Otherwise the variable is 0 or lies
        // between lb and ub.
        if (le.getRhsType() == RhsType.SEMI_CONT_VAR) {
            double lb = le.getLowerBound();
            double ub = le.getUpperBound();
            if (lb <= 0) {
                IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
                IndexArrayKey k = new IndexArrayKey();
                k.setExpression(cplex.constant(0));
                keyList.add(k);
                return result;
            }
            if (ub == Double.POSITIVE_INFINITY) {
                ub = Double.MAX_VALUE;
            }
            IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>());
            IndexArrayKey k = new IndexArrayKey();
            k.setExpression(cplex.semiContVar(lb, ub, IloNumVarType.Float));
            keyList.add(k);
            return result;
        }
        List<IloNumExpr> cplexExpressionMembers = new ArrayList<>();
        for (LEMember member : le.getMembers()) {
            // A caller-supplied index array overrides each member's own, so a nested constraint's
            // keys land under the outer member's array.
            LinearIndexArray leKey = liaKey != null ? liaKey : member.getIndexArray() != null ? member.getIndexArray() : new LinearIndexArray();
            IndexedCollection<IndexArrayKey> keyList = result.computeIfAbsent(leKey, k -> new ConcurrentIndexedCollection<>());
            double coeff = member.getCoeff();
            if (member.getVar() == null) {
                IndexArrayKey key = new IndexArrayKey();
                IloNumExpr memberExpr = cplex.constant(coeff);
                key.setExpression(memberExpr);
                cplexExpressionMembers.add(memberExpr);
                keyList.add(key);
            } else {
                IPossiblyLinearExpression iple = member.getVar();
                // An excluded variable contributes 0 to the MIN, MAX, STEP or PIECEWISE input list
                // and adds no key.
                if (iple.getInclusionType() == InclusionType.Exclude) {
                    cplexExpressionMembers.add(cplex.constant(0));
                    continue;
                }
                // A name already registered is reused: its keys under this member's index array
                // are copied and scaled by the coefficient. A name with no entries under that
                // index array is built as on first use.
                Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> liaMap = ipleExprByIndexKey.get(iple.getAssignedName());
                IndexedCollection<IndexArrayKey> exprList = liaMap == null ? null : liaMap.get(leKey);
                if (exprList != null) {
                    exprList.forEach(key -> {
                        IndexArrayKey k = new IndexArrayKey(key);
                        try {
                            k.setExpression(cplex.prod(coeff, key.getExpression()));
                        } catch (IloException e) {
                            log.error(e.getMessage(), e);
                        }
                        keyList.add(k);
                        cplexExpressionMembers.add(k.getExpression());
                    });
                } else {
                    // Flow and site constraints contribute their individual and aggregated keys,
                    // each scaled by the coefficient.
                    if (iple instanceof LinearFlowConstraint) {
                        List<IloNumExpr> memberExpr = new ArrayList<>();

                        processIPLEasRHS(indexSet, leKey, keyList, coeff, iple, lfcIndexed, mfcIndexed, memberExpr);

                        cplexExpressionMembers.add(cplex.sum(memberExpr.toArray(new IloIntExpr[0])));
                    } else if (iple instanceof LinearSiteConstraint) {
                        List<IloNumExpr> memberExpr = new ArrayList<>();

                        processIPLEasRHS(indexSet, leKey, keyList, coeff, iple, lscIndexed, mscIndexed, memberExpr);

                        cplexExpressionMembers.add(cplex.sum(memberExpr.toArray(new IloIntExpr[0])));
                    } else if (iple instanceof ProductionPolicy) {
                        // A production policy contributes the sum of the out-flows of every
                        // production variable registered under its name, over all its periods. The
                        // unscaled sum is registered under the name and the scaled copy goes to
                        // the result.
                        ProductionPolicy pp = (ProductionPolicy) iple;
                        IndexArrayKey key = new IndexArrayKey();
                        IloNumExpr expr = cplex.numExpr();
                        for (com.garlania.data.no.period.TimePeriod tp : pp.getTimePeriod().list()) {
                            SinglePeriodProblem spp = probByPeriods.get(tp);
                            List<ProductionVars> list = spp.ppMap.get(pp.getAssignedName());
                            if (list != null) {
                                for (ProductionVars pv : list) {
                                    expr = cplex.sum(expr, pv.outFlow.flow);
                                }
                            }
                        }
                        key.setExpression(expr);
                        if (iple.getAssignedName() != null) {
                            Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> lMap = ipleExprByIndexKey.computeIfAbsent(iple.getAssignedName(), name -> new HashMap<>());
                            IndexedCollection<IndexArrayKey> keyListMap = lMap.computeIfAbsent(leKey, k -> new ConcurrentIndexedCollection<>());
                            keyListMap.add(key);
                        }

                        IloNumExpr mExpr = cplex.prod(coeff, expr);
                        IndexArrayKey retKey = new IndexArrayKey(key);
                        retKey.setExpression(mExpr);
                        keyList.add(retKey);
                        cplexExpressionMembers.add(mExpr);
                    } else if (iple instanceof LinearCustomConstraint) {
                        // A custom constraint contributes its right side, evaluated under this
                        // member's index array. Its keys are registered under its name only the
                        // first time.
                        LinearCustomConstraint lcc = (LinearCustomConstraint) iple;
                        Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> ipleMap = processLE(lcc.getRhs(), indexSet, leKey);
                        if (iple.getAssignedName() != null) {
                            ipleExprByIndexKey.computeIfAbsent(iple.getAssignedName(), name -> ipleMap);
                        }
                        List<IloNumExpr> memberExpr = new ArrayList<>();
                        ipleMap.values().forEach(value -> {
                            value.forEach(key -> {
                                try {
                                    IloNumExpr mExpr = cplex.prod(key.getExpression(), coeff);
                                    memberExpr.add(mExpr);
                                    IndexArrayKey newKey = new IndexArrayKey(key);
                                    newKey.setExpression(mExpr);
                                    keyList.add(newKey);
                                } catch (IloException e) {
                                    log.error(e.getMessage(), e);
                                }
                            });
                        });
                        cplexExpressionMembers.add(cplex.sum(memberExpr.toArray(new IloIntExpr[0])));
                    }
                }
            }
        }
        IloNumExpr[] ar = cplexExpressionMembers.toArray(new IloNumExpr[0]);
        // The aggregate types each replace all collected keys with one key under the empty index
        // array, built from the flat list of member expressions. Other types keep the per-array
        // keys.
        if (le.getRhsType() == RhsType.MIN) {
            IloNumExpr expr = formMinExpr(ar);
            result.clear();
            result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>()).add(new IndexArrayKey(expr));
        } else if (le.getRhsType() == RhsType.MAX) {
            IloNumExpr expr = formMaxExpr(ar);
            result.clear();
            result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>()).add(new IndexArrayKey(expr));
        } else if (le.getRhsType() == RhsType.STEP) {
            IloNumExpr expr = formStepExpr(ar, le);
            result.clear();
            result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>()).add(new IndexArrayKey(expr));
        } else if (le.getRhsType() == RhsType.PIECEWISE) {
            IloNumExpr expr = formPiecewiseExpr(ar, le);
            result.clear();
            result.computeIfAbsent(new LinearIndexArray(), k -> new ConcurrentIndexedCollection<>()).add(new IndexArrayKey(expr));
        }
        return result;
    }

    /**
     * Copies every non-null key of the constraint from the individual collection and then the
     * aggregated one. The unscaled key is registered under the constraint's name and index array.
     * The copy is recorded in the IndexSet, scaled by the coefficient and added to both the result
     * collection and memberExpr.
     */
    private void processIPLEasRHS(IndexSet indexSet, LinearIndexArray leKey,
                                  IndexedCollection<IndexArrayKey> result,
                                  double coeff, IPossiblyLinearExpression iple,
                                  IndexedCollection<IndexArrayKey> map1,
                                  IndexedCollection<IndexArrayKey> map2,
                                  List<IloNumExpr> memberExpr) {
        map1.retrieve(QueryFactory.equal(IndexArrayKey.IPLE, iple)).forEach(key -> {
            try {
                if (key.getExpression() == null) {
                    return;
                }
                if (iple.getAssignedName() != null) {
                    Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> liaMap = ipleExprByIndexKey.computeIfAbsent(iple.getAssignedName(), name -> new HashMap<>());
                    IndexedCollection<IndexArrayKey> keyListMap = liaMap.computeIfAbsent(leKey, k -> new ConcurrentIndexedCollection<>());
                    keyListMap.add(key);
                }
                IndexArrayKey k = new IndexArrayKey(key);
                indexSet.addKey(leKey, k);
                IloNumExpr mExpr = cplex.prod(coeff, key.getExpression());
                k.setExpression(mExpr);
                result.add(k);
                memberExpr.add(mExpr);
            } catch (IloException e) {
                log.error(e.getMessage(), e);
            }
        });
        map2.retrieve(QueryFactory.equal(IndexArrayKey.IPLE, iple)).forEach(key -> {
            try {
                if (key.getExpression() == null) {
                    return;
                }
                if (iple.getAssignedName() != null) {
                    Map<LinearIndexArray, IndexedCollection<IndexArrayKey>> liaMap = ipleExprByIndexKey.computeIfAbsent(iple.getAssignedName(), name -> new HashMap<>());
                    IndexedCollection<IndexArrayKey> keyListMap = liaMap.computeIfAbsent(leKey, k -> new ConcurrentIndexedCollection<>());
                    keyListMap.add(key);
                }
                IndexArrayKey k = new IndexArrayKey(key);
                indexSet.addKey(leKey, k);
                IloNumExpr mExpr = cplex.prod(coeff, key.getExpression());
                k.setExpression(mExpr);
                result.add(k);
                memberExpr.add(mExpr);
            } catch (IloException e) {
                log.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Turns exactly one member into a step function of sorted entries; any other member count
     * gives 0, and no entries return the member unchanged. Each inner breakpoint is repeated so
     * the value jumps there, with slope 0 outside. For example, entries (10,1), (20,2), (30,3)
     * give points [10,20,20,30,30] and values [1,1,2,2,3].
     */
    private IloNumExpr formStepExpr(IloNumExpr[] members, LinearExpression le) throws IloException {
        List<PiecewiseEntry> list = le.getPiecewiseEntries();
        if (members.length != 1) {
            return cplex.constant(0);
        }
        IloNumExpr var = members[0];
        if (list.isEmpty()) {
            return var;
        }
        Collections.sort(list);
        double[] points = new double[list.size() * 2 - 1];
        double[] values = new double[list.size() * 2 - 1];
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                points[2 * i - 1] = list.get(i).getQuantity();
            }
            points[2 * i] = list.get(i).getQuantity();
            values[2 * i] = list.get(i).getValue();
            if (i < list.size() - 1) {
                values[2 * i + 1] = list.get(i).getValue();
            }
        }
        IloNumExpr expr = cplex.piecewiseLinear(var, 0, points, values, 0);
        // The piecewise expression is added to the model so CPLEX enforces it.
        cplex.add((IloAddable) expr);
        return expr;
    }

    /**
     * Interpolates linearly between sorted entries for a single member, extending past both ends
     * with the first and last segment slopes. Fewer than two entries leave the member unchanged.
     * For example, (0,0), (10,20), (20,25) give an initial slope of 2 and a last slope of 0.5.
     */
    private IloNumExpr formPiecewiseExpr(IloNumExpr[] members, LinearExpression le) throws IloException {
        List<PiecewiseEntry> list = le.getPiecewiseEntries();
        if (members.length != 1) {
            return cplex.constant(0);
        }
        IloNumExpr var = members[0];
        if (list.size() < 2) {
            return var;
        }
        Collections.sort(list);
        double[] points = new double[list.size()];
        double[] values = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            points[i] = list.get(i).getQuantity();
            values[i] = list.get(i).getValue();
        }
        double initialSlope = (list.get(1).getValue() - list.get(0).getValue()) / (list.get(1).getQuantity() - list.get(0).getQuantity());
        double lastSlope = (list.get(list.size() - 1).getValue() - list.get(list.size() - 2).getValue()) / (list.get(list.size() - 1).getQuantity() - list.get(list.size() - 2).getQuantity());
        IloNumExpr expr = cplex.piecewiseLinear(var, initialSlope, points, values, lastSlope);
        cplex.add((IloAddable) expr);
        return expr;
    }

    /**
     * With two members, z <= both, and the boolean b picks which lower bound binds. b = 0 forces z
     * >= m0, and b = 1 forces z >= m1, so z equals the smaller. This holds only while both members
     * lie within 0..minBigM. For example, m0 = 3 and m1 = 7 give z = 3 with b = 0. Other member
     * counts use CPLEX's min.
     */
    private IloNumExpr formMinExpr(IloNumExpr[] members) throws IloException {
        if (members.length == 2) {
            IloNumVar z = cplex.numVar(0, minBigM);
            IloNumVar b = cplex.boolVar();
            cplex.add((IloAddable) b);
            cplex.addLe(z, members[0]);
            cplex.addLe(z, members[1]);
            IloNumExpr bM = cplex.prod(b, minBigM);
            cplex.addGe(z, cplex.diff(members[0], bM));
            cplex.addGe(z, cplex.diff(cplex.sum(members[1], bM), minBigM));
            return z;
        }
        IloNumVar minVar = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        cplex.addEq(minVar, cplex.min(members));
        return minVar;
    }

    /**
     * Mirror of formMinExpr: z >= both, and b picks which upper bound binds. b = 0 gives z <= m0
     * and b = 1 gives z <= m1, so z equals the larger within 0..minBigM. Other member counts use
     * CPLEX's max.
     */
    private IloNumExpr formMaxExpr(IloNumExpr[] members) throws IloException {
        if (members.length == 2) {
            IloNumVar z = cplex.numVar(0, minBigM);
            IloNumVar b = cplex.boolVar();
            cplex.add((IloAddable) b);
            cplex.addGe(z, members[0]);
            cplex.addGe(z, members[1]);
            IloNumExpr bM = cplex.prod(b, minBigM);
            cplex.addLe(z, cplex.sum(members[0], bM));
            cplex.addLe(z, cplex.diff(cplex.sum(members[1], minBigM), bM));
            return z;
        }
        IloNumVar maxVar = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        cplex.addEq(maxVar, cplex.max(members));
        return maxVar;
    }


    /**
     * When sites, products and periods are all expanded, one storage variable is created per
     * period, non-excluded site and product, and indexed by its real site, product and period.
     * Sites without variables in that period are skipped. Otherwise aggregated storage constraints
     * are built, looping only over the expanded dimensions.
     */
    void addLSC(LinearSiteConstraint lc) throws IloException {
        if (lc.isExpandPeriods() && lc.isExpandSites() && lc.isExpandProducts()) {
            for (com.garlania.data.no.period.TimePeriod tp : lc.getTimePeriod().list()) {
                SinglePeriodProblem spp = probByPeriods.get(tp);
                for (ISourceData sd : lc.getFlatSites()) {
                    if (sd.isExcluded()) {
                        continue;
                    }
                    for (Product p : lc.getProducts().list()) {
                        SiteVars sv = spp.sitesByPeriod.get(sd);
                        if (sv != null) {
                            ProductStorageVars psv = sv.addStorage(cplex, p, lc);
                            IndexArrayKey key = new IndexArrayKey(sd, Key.ANY, Key.ANY, p, tp, lc);
                            key.setExpression(psv.getVar());
                            lscIndexed.add(key);
                        }
                    }
                }
            }
        } else {
            if (lc.isExpandPeriods()) {
                for (com.garlania.data.no.period.TimePeriod tp : lc.getTimePeriod().list()) {
                    createMSCbySite(lc, tp);
                }
            } else {
                createMSCbySite(lc, lc.getTimePeriod());
            }
        }
    }

    /**
     * An expanded scope loops over flattened sites. Otherwise the whole site or group is passed as
     * one.
     */
    private void createMSCbySite(LinearSiteConstraint lc, com.garlania.data.no.period.ATimePeriod tp) throws IloException {
        if (lc.isExpandSites()) {
            for (ISourceData sd : lc.getFlatSites()) {
                createMSCbyProduct(lc, tp, sd);
            }
        } else {
            createMSCbyProduct(lc, tp, lc.getSite());
        }
    }

    /**
     * Expanded products are handled one at a time. Otherwise the whole product set forms one
     * aggregated constraint.
     */
    private void createMSCbyProduct(LinearSiteConstraint lc, com.garlania.data.no.period.ATimePeriod tp, ISourceData sd) throws IloException {
        if (lc.isExpandProducts()) {
            for (Product p : lc.getProducts().list()) {
                createMSC(lc, tp, sd, p);
            }
        } else {
            createMSC(lc, tp, sd, lc.getProducts());
        }
    }

    /**
     * Nothing is created when the constraint, period scope, site or product is excluded. Group
     * sites, multi-product sets and multi-period scopes are indexed as ANY, so queries on any
     * single value of those dimensions also match this key.
     */
    private void createMSC(LinearSiteConstraint lc, com.garlania.data.no.period.ATimePeriod tp, ISourceData sd, AProduct p) throws IloException {
        if (isAnyExcluded(lc, tp, sd, p)) {
            return;
        }
        MultipleStoragesConstraint msc = new MultipleStoragesConstraint(tp, this, sd, p, lc, scenario);
        multipleStoragesConstraints.add(msc);
        Object s = sd.isGroup() ? Key.ANY : sd;
        Object product = p.list().size() > 1 ? Key.ANY : p.list().get(0);
        Object tPeriod = tp.list().size() > 1 ? Key.ANY : tp.list().get(0);
        IndexArrayKey key = new IndexArrayKey(s, Key.ANY, Key.ANY, product, tPeriod, lc);
        key.setExpression(msc.getVar());
        mscIndexed.add(key);
    }

    /**
     * When all four dimensions are expanded, one individual flow is created per period, source,
     * destination and product combination. Otherwise aggregated flow constraints are built,
     * looping only over the expanded dimensions.
     */
    void addLFC(LinearFlowConstraint lc) throws IloException {
        if (lc.isExpandSources() && lc.isExpandDestinations() && lc.isExpandProducts() && lc.isExpandPeriods()) {
            for (com.garlania.data.no.period.TimePeriod tp : lc.getTimePeriod().list()) {
                SinglePeriodProblem spp = probByPeriods.get(tp);
                for (ISourceData sd : lc.getFlatSites()) {
                    for (IDestinationData dd : lc.getFlatDestinations()) {
                        for (Product p : lc.getProducts().list()) {
                            if (cOpt.interrupted) {
                                return;
                            }
                            spp.createIndividualFlow(sd, dd, p, lc);
                        }
                    }
                }
            }
        } else {
            if (lc.isExpandPeriods()) {
                for (com.garlania.data.no.period.TimePeriod tp : lc.getTimePeriod().list()) {
                    createMFCbySource(lc, tp);
                }
            } else {
                createMFCbySource(lc, lc.getTimePeriod());
            }
        }
    }

    private void createMFCbySource(LinearFlowConstraint lc, com.garlania.data.no.period.ATimePeriod tp) throws IloException {
        if (lc.isExpandSources()) {
            for (ISourceData sd : lc.getFlatSites()) {
                createMFCbyDestination(lc, tp, sd);
            }
        } else {
            createMFCbyDestination(lc, tp, lc.getSource());
        }
    }

    private void createMFCbyDestination(LinearFlowConstraint lc, com.garlania.data.no.period.ATimePeriod tp, ISourceData sd) throws IloException {
        if (lc.isExpandDestinations()) {
            for (IDestinationData dd : lc.getFlatDestinations()) {
                createMFCbyProduct(lc, tp, sd, dd);
            }
        } else {
            createMFCbyProduct(lc, tp, sd, lc.getDestination());
        }
    }

    private void createMFCbyProduct(LinearFlowConstraint lc, com.garlania.data.no.period.ATimePeriod tp, ISourceData sd, IDestinationData dd) throws IloException {
        if (lc.isExpandProducts()) {
            for (Product p : lc.getProducts().list()) {
                createMFC(lc, tp, sd, dd, p);
            }
        } else {
            createMFC(lc, tp, sd, dd, lc.getProducts());
        }
    }

    /**
     * True when any argument has inclusion type Exclude.
     */
    private boolean isAnyExcluded(IPersistable... persistables) {
        return Arrays.stream(persistables).anyMatch(p -> p.getInclusionType() == InclusionType.Exclude);
    }

    /**
     * The aggregated flow receives the constraint's unit, throughput bounds, penalties and fixed
     * value. Its key uses ANY for the site dimension and for any group or multi-element scope.
     */
    private void createMFC(LinearFlowConstraint lc, com.garlania.data.no.period.ATimePeriod tp, ISourceData sd, IDestinationData dd, AProduct p) throws IloException {
        if (isAnyExcluded(lc, tp, sd, dd, p)) {
            return;
        }
        MultipleFlowsConstraint mfc = new MultipleFlowsConstraint(tp, this, sd, dd, p, lc.getProductUnit(),
                lc.getMinThroughput(), lc.getMaxThroughput(), lc.getDownPenalty(), lc.getUpPenalty(),
                lc.isFixed(), lc.getFixedValue(), scenario, lc);
        multipleFlowsConstraints.add(mfc);
        Object source = sd.isGroup() ? Key.ANY : sd;
        Object destination = dd.isGroup() ? Key.ANY : dd;
        Object product = p.list().size() > 1 ? Key.ANY : p.list().get(0);
        Object tPeriod = tp.list().size() > 1 ? Key.ANY : tp.list().get(0);
        IndexArrayKey key = new IndexArrayKey(Key.ANY, source, destination, product, tPeriod, lc);
        key.setExpression(mfc.getVar());
        mfcIndexed.add(key);
    }

    /**
     * Route data comes from the owning optimization.
     */
    public IRouteProvider getRouteProvider() {
        return cOpt.getRouteProvider();
    }
}
