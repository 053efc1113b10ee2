/*
 * Builds the linear-model pieces for one time period: supplier, site and customer variable objects
 * kept in lookup maps, product flows between sources and destinations, production variables and
 * vehicle flows. createIndividualFlow turns one linear flow constraint into one flow per usable
 * vehicle type through createSDPFVT. createSDPFVT finds a path, works out the period in which the
 * goods arrive, and links the flow to the source here and to the destination in that arrival
 * period's problem. addVFC groups flows that share a path into vehicle flows, and addToObj adds
 * every flow and facility term to the objective. Facilities have to be added, and every period's
 * problem registered in prob.probByPeriods, before flows are created, because flow creation looks
 * them up.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.TransportationPolicy;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.util.CollectionUtil;

import ilog.concert.IloException;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a getter for each non-static field, and each getter returns the live map or
 * list.
 */
@Getter
@SuppressWarnings("java:S6832")
public class SinglePeriodProblem {
    private static final Logger LOGGER = LoggerFactory.getLogger(SinglePeriodProblem.class);

    /**
     * Shared whole-model problem, holding the CPLEX model, the scenario, the ordered period list,
     * the problems by period and the indexed constraint lists this class appends to.
     */
    CPLEXProblem prob;
    TimePeriod period;
    private static final boolean trackOrderSize = false;
    //First - cplex variables
    Map<ISourceData, ILinearSource> sourcesByPeriod = new HashMap<>();
    Map<SiteData, ILinearStorage> storagesByPeriod = new HashMap<>();
    /**
     * Holds both customers and sites; problems for earlier periods read this map to attach flows
     * arriving in this period.
     */
    Map<IDestinationData, ILinearDestination> destinationsByPeriod = new HashMap<>();
    // real Objects with cplex variables inside, so the are used directly, not via base objects
    Map<SupplierData, SupplierVars> suppliersByPeriod = new HashMap<>();
    Map<SiteData, SiteVars> sitesByPeriod = new HashMap<>();
    Map<CustomerData, CustomerVars> customersByPeriod = new HashMap<>();
    // next - cplex variables with constraints
    List<SourceDestinationProductFlowVT> flows = new ArrayList<>();
    /**
     * Cache keyed by source, destination, product and vehicle type, so repeated requests return
     * the same flow; the vehicle type key may be null.
     */
    Map<ISourceData, Map<IDestinationData, Map<AProduct, Map<VehicleType, SourceDestinationProductFlowVT>>>> flowsByParams = new HashMap<>();
    /**
     * Production variables grouped by the policy's assigned name; calls with the same name append
     * to one list.
     */
    Map<String, List<ProductionVars>> ppMap = new HashMap<>();
    /**
     * Filled only for paths that have a vehicle type.
     */
    Map<PathData, Set<SourceDestinationProductFlowVT>> flowsByPath = new HashMap<>();
    List<SourceDestinationVehicleFlow> vehicleFlows = new ArrayList<>();

    public SinglePeriodProblem(CPLEXProblem cOpt, TimePeriod period) {
        this.prob = cOpt;
        this.period = period;
    }

    void addCustomer(CustomerVars cv) {
        destinationsByPeriod.put(cv.data, cv);
        customersByPeriod.put(cv.data, cv);
    }

    void addSupplier(SupplierVars sv) {
        sourcesByPeriod.put(sv.data, sv);
        suppliersByPeriod.put(sv.data, sv);
    }

    /**
     * A site receives, stores and ships goods, so it is registered in all four roles.
     */
    void addSite(SiteVars sv) {
        destinationsByPeriod.put(sv.data, sv);
        sitesByPeriod.put(sv.data, sv);
        storagesByPeriod.put(sv.data, sv);
        sourcesByPeriod.put(sv.data, sv);
    }

    /**
     * Nothing is created for excluded endpoints, a source equal to its destination, or a product
     * the source does not allow. sd must already be registered in sourcesByPeriod.
     */
    public void createIndividualFlow(ISourceData sd, IDestinationData dd, Product p, LinearFlowConstraint lc) throws IloException {
        if (sd.getInclusionType() == InclusionType.Exclude) return;
        if (dd.getInclusionType() == InclusionType.Exclude) return;
        if (sd == dd) return;//TODO? but what for in case of site?
        ILinearSource source = sourcesByPeriod.get(sd);
        if (!source.allowed(p)) return;
        List<VehicleType> vehTypes = lc.getVehicleTypes();
        List<SourceDestinationProductFlowVT> sdpfList=new ArrayList<>();
        // Falls back to the scenario's vehicle types when the constraint lists none; if that list
        // is also empty, a single flow with a null vehicle type is tried.
        if(CollectionUtil.isEmpty(vehTypes))
            vehTypes = prob.scenario.getVehicleTypes();
        // TODO check vt allowed for product p
        if (CollectionUtil.isEmpty(vehTypes)) {//TODO vehicle type should be taken from scenario for particular journey
                SourceDestinationProductFlowVT sdpf = createSDPFVT(lc, sd, dd, source, p, null);
                if (sdpf != null) sdpfList.add(sdpf);
        }else {
            for (VehicleType vt : vehTypes) {
                SourceDestinationProductFlowVT sdpf = createSDPFVT(lc, sd, dd, source, p, vt);
                if (sdpf != null) sdpfList.add(sdpf);
            }
        }
        // With exactly one flow, the constraint's bounds and penalties go straight onto it.
        // Penalties are first converted to the output finance unit: if one cost unit equals 1000
        // output units, a down penalty of 2 becomes 2000.
        if(sdpfList.size()==1){//just one available - just create SDPFVT without pointing to multipleFlowsConstraint
            SourceDestinationProductFlowVT sdpf = sdpfList.get(0);
            double costConversion = prob.scenario.getUnitConverter().convertUnits(1,lc.getCostUnit(), prob.cOpt.outputFinanceUnit);
            // A cached flow may already have been set up by an earlier constraint, and its
            // settings are kept.
            if (!sdpf.inited) {
                sdpf.init(lc.getMinThroughput(), lc.getMaxThroughput(), lc.getDownPenalty()* costConversion, lc.getUpPenalty()* costConversion, lc.isFixed(), lc.getFixedValue());
            }
            // Records the flow variable as the expression for this source, destination, product,
            // period and constraint.
            IndexArrayKey key=new IndexArrayKey(Key.ANY, sd, dd, p, period, lc);
            key.setExpression(sdpf.getVar());
            prob.lfcIndexed.add(key);
        }else if (sdpfList.size()>1) {
            // multipleFlowsConstraint!
            // in case of definitions of constraints on more than one vehicle type -
            // create ALL existing flows, as an expression of single (but much constrained) flow.
            for (SourceDestinationProductFlowVT sdpf : sdpfList) {
                //not initialised - just to allow multipleFlowsConstraint constraints to work
                if (!sdpf.inited)
                    sdpf.init(0,0,0,0,false,0);
            }
            // With several vehicle types, the bounds and penalties go onto one combined variable
            // instead of onto the individual flows.
            MultipleFlowsConstraint mfc = new MultipleFlowsConstraint(period, prob, sd, dd, p, lc.getProductUnit(),
                    lc.getMinThroughput(), lc.getMaxThroughput(), lc.getDownPenalty(), lc.getUpPenalty(),
                    lc.isFixed(), lc.getFixedValue(), prob.scenario, lc);
            prob.multipleFlowsConstraints.add(mfc);
            IndexArrayKey key=new IndexArrayKey(Key.ANY, sd, dd, p, period, lc);
            key.setExpression(mfc.getVar());
            prob.mfcIndexed.add(key);
        }
    }

    /**
     * Returns the cached flow if there is one. Otherwise it returns null when there is no path,
     * when arrival falls after the last period, when the destination does not allow the product,
     * when the cost is negative, or when real routes are required and the route is not real.
     */
    private SourceDestinationProductFlowVT createSDPFVT(LinearFlowConstraint lc, ISourceData from, IDestinationData to,
            ILinearSource source, Product product, VehicleType vt) throws IloException {
        
        Map<IDestinationData, Map<AProduct, Map<VehicleType, SourceDestinationProductFlowVT>>> destinationsMap = flowsByParams.computeIfAbsent(from, k -> new HashMap<>());
        Map<AProduct, Map<VehicleType, SourceDestinationProductFlowVT>> productsMap = destinationsMap.computeIfAbsent(to, k -> new HashMap<>());
        Map<VehicleType, SourceDestinationProductFlowVT> vehiclesMap = productsMap.computeIfAbsent(product, k -> new HashMap<>());

        SourceDestinationProductFlowVT existing = vehiclesMap.get(vt);
        if (existing != null) return existing;

        // TODO find proper max amount of fleet of particular vehicle, sent between To->From, linear optimiziation
        PathData path = ScenarioUtilities.getExpectedPath(prob.scenario, getRouteProvider(), from, to, vt, null,
                product, period, lc.getDistanceLimit(), lc.getDistanceUnit(), lc.getTimeLimit(), lc.getTimeUnit());// TODO do not ignore direction!
        if (path == null) return null;//no route

        double costCoeff = prob.scenario.getUnitConverter().convertUnits(1, path.getCostUnit(), prob.cOpt.outputFinanceUnit);

        int periodIndex = prob.periods.indexOf(period);

        // The iteration starts at the current period itself. For example, with 7-day periods, a
        // 3-day trip gives 3-7=-4, so the goods arrive in this period. A 7-day trip gives 0, which
        // is not below zero, then -7, so the goods arrive in the next period.
        ListIterator<TimePeriod> it = prob.periods.listIterator(periodIndex);
        TimePeriod destinationPeriod = null;
        double transportationTime = path.calculateExpectedTravelTimeDays(getRouteProvider(), from, to);
        while (it.hasNext()) {//maybe stage2, maybe 3, or further
            TimePeriod nextPeriod = it.next();
            transportationTime -= getDays(nextPeriod);
            if (transportationTime < 0) {
                destinationPeriod = nextPeriod;
                break;
            }
            //TODO only until the end of the related plan
        }
        if (destinationPeriod == null) return null;//too long transportation (no plan for it now)
        // The inflow is attached to the arrival period's destination, so it counts in that
        // period's balances, not in this one.
        SinglePeriodProblem destSPP = prob.probByPeriods.get(destinationPeriod);
        ILinearDestination dest = destSPP.destinationsByPeriod.get(to);
        if (!dest.allowed(product)) return null;

        double transportationCO2 = 0;
        // Cost and CO2 are per single unit of product, and the cost is scaled into the output
        // finance unit.
        double transportationCost = costCoeff * path.calculateFlowExpectedCost(product, 1, getRouteProvider(), from, to);
        transportationCO2 = path.calculateFlowExpectedCO2(product, 1, getRouteProvider(), from, to);
        if (transportationCost < 0) {//no route
            return null;
        }
        if (prob.cOpt.ignoreNotRealRoutes && !path.realDistance(prob.getRouteProvider(), from, to)) return null;
        double inProcessingCost = 0;
        double inCO2 = 0;
        // Inbound handling cost and CO2 are added only when the destination is a site. Outbound
        // handling at the source is always charged.
        if (prob.sites.contains(to)) {
            inProcessingCost = PersistableUtilities.getProcessingCostsSumInCostUnit((FacilityData) to, true,
                    prob.scenario, product, period, prob.cOpt.outputFinanceUnit);
            inCO2 = PersistableUtilities.getProcessingCO2Sum((FacilityData) to, true, prob.scenario, product, period);
        }
        double outProcessingCost = PersistableUtilities.getProcessingCostsSumInCostUnit((FacilityData) from, false,
                prob.scenario,  product, period, prob.cOpt.outputFinanceUnit);
        double outCO2 = PersistableUtilities.getProcessingCO2Sum((FacilityData) from, false, prob.scenario, product, period);
        // The flow's CO2 is the sum of transport, inbound handling and outbound handling.
        transportationCO2 += inCO2 + outCO2;
        SourceDestinationProductFlowVT sdpf = new SourceDestinationProductFlowVT(prob.cplex, from, to, lc, path, product, lc.getProductUnit(),
                outProcessingCost, transportationCost, transportationCO2, inProcessingCost, period, destinationPeriod);

        // The flow is linked to both ends and indexed by path so that addVFC can later build
        // vehicle flows over it.
        source.addOutFlow(sdpf, prob);
        dest.addInFlow(sdpf);
        addToFlowsByPath(path, sdpf);//optimize by not treating normal flows and in/out flows in site
        flows.add(sdpf);
        vehiclesMap.put(vt, sdpf);
        // Also caches the flow under the path's own vehicle type, so a later request for that
        // type, or a null request, reuses it instead of building a duplicate.
        if (vt != sdpf.path.getVehicleType()) vehiclesMap.put(sdpf.path.getVehicleType(), sdpf);
        return sdpf;
    }

    /**
     * Flows on paths without a vehicle type are never indexed, so addVFC builds no vehicle flow
     * for them.
     */
    private void addToFlowsByPath(PathData path, SourceDestinationProductFlowVT sdpf) {
        if (path.getVehicleType() == null) return;
        Set<SourceDestinationProductFlowVT> pathFlows = flowsByPath.computeIfAbsent(path, k -> new HashSet<>());
        pathFlows.add(sdpf);
    }

    /**
     * Adds the policy to each of its sites that has variables in this period; sites not registered
     * here are skipped.
     */
    public void addProduction(ProductionPolicy pp) throws IloException {

        List<ProductionVars> list = ppMap.computeIfAbsent(pp.getAssignedName(), k -> new ArrayList<>());

        for (ISourceData sd : pp.getFlatSites()) {//TODO here - only filtered entities
            SiteVars sv = sitesByPeriod.get(sd);
            if (sv == null) continue;
            ProductionVars pv = sv.addProduction(pp);
            list.add(pv);
        }
    }

    /**
     * Flows, vehicle flows, suppliers, sites and customers each add their own terms. Vehicle flows
     * receive this period problem, while the others receive the shared problem.
     */
    public void addToObj() throws IloException {
        LOGGER.debug("    Adding flows");
        for (SourceDestinationProductFlowVT fv : flows) {
            fv.addToObj(prob);
        }

        for(SourceDestinationVehicleFlow fv : vehicleFlows) {
            fv.addToObj(this);
        }

        LOGGER.debug("    Adding suppliers");
        for (SupplierVars sv : suppliersByPeriod.values()) {
            sv.addToObj(prob);
        }
        LOGGER.debug("    Adding sites");
        for (SiteVars sv : sitesByPeriod.values()) {
            sv.addToObj(prob);
        }
        LOGGER.debug("    Adding customers");
        for (CustomerVars cv : customersByPeriod.values()) {
            cv.addToObj(prob);
        }
    }

    /**
     * Groups the path's flows by source and destination pair and builds one vehicle flow per pair,
     * priced per vehicle. Nothing happens if no flows have been created on the path yet.
     */
    public void addVFC(PathData path) throws IloException {
        Set<SourceDestinationProductFlowVT> allFlows = flowsByPath.get(path);
        if (allFlows == null || allFlows.isEmpty()) return;
        Map<ISourceData, Map<IDestinationData, Set<SourceDestinationProductFlowVT>>> flowsBySD = new HashMap<>();
        for (SourceDestinationProductFlowVT flow : allFlows) {
            Map<IDestinationData, Set<SourceDestinationProductFlowVT>> flowsByD = flowsBySD.computeIfAbsent(flow.from, k -> new HashMap<>());
            Set<SourceDestinationProductFlowVT> flows = flowsByD.computeIfAbsent(flow.to, k -> new HashSet<>());
            flows.add(flow);
        }
        // The factor converts one unit of the path's cost unit into the output finance unit.
        double costCoeff = prob.scenario.getUnitConverter().convertUnits(1, path.getCostUnit(), prob.cOpt.outputFinanceUnit);
        for (ISourceData source : flowsBySD.keySet()) {
            for (IDestinationData dest : flowsBySD.get(source).keySet()) {
                Set<SourceDestinationProductFlowVT> flows = flowsBySD.get(source).get(dest);
                double vehicleFlowCost = costCoeff * path.calculateVehicleFlowExpectedCost(1, getRouteProvider(), source, dest);
                double vehicleFlowCO2 = path.calculateVehicleFlowExpectedCO2(1, getRouteProvider(), source, dest);
                // LTL without any vehicle cost or CO2 needs no vehicle flow
                if (path.getTransportationPolicy().equals(TransportationPolicy.LTL)
                        && vehicleFlowCost == 0 && vehicleFlowCO2 == 0) continue;
                SourceDestinationVehicleFlow vehicleFlow = new SourceDestinationVehicleFlow(prob.cplex, source, dest,
                        vehicleFlowCost, vehicleFlowCO2, path.getTransportationPolicy(), path.getMinLoad(), path.getVehicleType(), period);
                vehicleFlow.init(flows);
                vehicleFlows.add(vehicleFlow);
            }
        }
    }

    /**
     * Counts the whole days between the start date and getNextToEndDay, both taken at midnight, as
     * an int; createSDPFVT uses it to subtract each period's length from the travel time.
     */
    int getDays(TimePeriod p) {
        LocalDateTime start = p.getStartDate().atStartOfDay();
        LocalDateTime end = p.getNextToEndDay().atStartOfDay();
        return (int) start.until(end, ChronoUnit.DAYS);
    }

    /**
     * Delegates to the shared problem, so all periods use one route provider.
     */
    public IRouteProvider getRouteProvider() {
        return prob.getRouteProvider();
    }

}
