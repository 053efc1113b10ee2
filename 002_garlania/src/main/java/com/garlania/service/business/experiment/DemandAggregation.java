package com.garlania.service.business.experiment;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.business.util.CollectionUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not time-dependent molten lrp - demand data class and aggregation.
 */
public class DemandAggregation {
    private static final Logger LOGGER = LoggerFactory.getLogger(DemandAggregation.class);
    
    /**
     * Destinations from Inventory or the Ultimate Customer level taken into account.
     */
    private Set<IDestinationData> destinationDatas;

    private Scenario scenario;
    private LocalDateTime experimentStartDate;
    private LocalDateTime experimentStopDate;

    private DemandAggregation() {

    }

    /**
     * Demand aggregation constructor.<br>
     * 
     * Destination data are cleared from those destinations that do not have demand
     * anymore. Note that destinationDatas may be destinations for experiments
     * considering intermediate destinations.
     * 
     * Destination sources are followed upstream only if any of the
     * destinations in the destinationDatas set is an ISourceData.
     * 
     * @param destinationData
     * @param scenario
     * @param start
     * @param stop
     */
    public DemandAggregation(Collection<? extends IDestinationData> destinationData,
                             Scenario scenario,
                             LocalDateTime start,
                             LocalDateTime stop) {
        this();
        this.destinationDatas = new HashSet<>(destinationData);
        this.scenario = scenario;
        experimentStartDate = start;
        experimentStopDate = stop;

        // Both fields must be set before initDemand runs, because addDemandToMap reads the flag
        // and adds pairs to the set.
        destContainsISourceData = destinationData.stream().anyMatch(dd -> dd instanceof ISourceData);
        // to ensure that in destination upstream and downstream included data
        // (not ISourceData in destinationDatas) are not accounted twice if the demand
        // model plugins output not only the demand for the destination but also demand
        // to be delivered from it to intermediate destinations.
        downAndUpFacilitiesConsideredAtOnce = new HashSet<>();
        // Runs after destinationDatas is assigned: addDemandToMap records demand only for keys
        // whose facility is in that set.
        initDemand();
        // clear dest from those not having demand
        Set<IDestinationData> destWithDemand = new HashSet<>();
        for (FacilityProductKey<IDestinationData> key : totalDemandByProductDestination.keySet()) {
            destWithDemand.add(key.getFacility());
        }
        // Afterwards destinationDatas holds only destinations with at least one recorded demand
        // above 1e-6. It ends up empty if none qualify.
        destinationDatas.retainAll(destWithDemand);
    }

    /**
     * Demand aggregation constructor with demand converted to the given unit.
     * 
     * @param destinationData
     * @param scenario
     * @param start
     * @param stop
     * @param unit unit the demand of every product is converted to
     */
    public DemandAggregation(Collection<? extends IDestinationData> destinationData,
                             Scenario scenario,
                             LocalDateTime start,
                             LocalDateTime stop,
                             MeasurementUnit unit) {
        this();
        this.destinationDatas = new HashSet<>(destinationData);
        this.scenario = scenario;
        experimentStartDate = start;
        experimentStopDate = stop;

        // Same ordering rule as in the other constructor: the flag and the pair set must exist
        // before initDemand.
        destContainsISourceData = destinationData.stream().anyMatch(dd -> dd instanceof ISourceData);
        downAndUpFacilitiesConsideredAtOnce = new HashSet<>();
        initDemand(unit);
        // clear dest from those not having demand
        Set<IDestinationData> destWithDemand = new HashSet<>();
        for (FacilityProductKey<IDestinationData> key : totalDemandByProductDestination.keySet()) {
            destWithDemand.add(key.getFacility());
        }
        destinationDatas.retainAll(destWithDemand);
    }
    
    /**
     * 
     * @see #DemandAggregation(java.util.Collection,
     *      com.garlania.data.scenario.Scenario,
     *      java.time.LocalDateTime,
     *      java.time.LocalDateTime) 
     * 
     *      Important note: experiment should be provided with non-null start and
     *      stop dates.
     * @param destinationData
     * @param scenario
     * @param experimentData
     */
    public DemandAggregation(Collection<? extends IDestinationData> destinationData,
                             Scenario scenario,
                             IExperimentData experimentData) {
        // Start and stop dates must be non-null. One day is added so that demand on the last
        // experiment day falls before the exclusive stop.
        this(destinationData,
             scenario,
             experimentData.getActualStartDate(),
             // to account for demand on the stop date, stop date = the next date after the
             // last experiment day
             experimentData.getActualStopDate().plusDays(1)
        );
    }

    /**
     * Flatten TimePeriodGroups and FacilityGroups.<br>
     * Products that have inclusionType Exclude are skipped.<br>
     * Accounts total demand for destination and shipp-to destination<br>
     * This version assumes that measurement of different products is consistent.
     */
    private void initDemand() {
        totalDemandByProductDestination = new HashMap<>();
        List<DemandData> allDemandList = this.scenario.getPersistables(true, DemandData.class)
                .filterExcluded();
        for (int i = 0; i < allDemandList.size(); i++) {
            DemandData demandData = allDemandList.get(i);
            for (Product product : demandData.getProduct().list()) {
                if (product.getInclusionType() != InclusionType.Exclude) {
                    for (FacilityData customerData : PersistableUtilities.getFlatFacilitiesSet(demandData.getCustomerData(), FacilityType.CUSTOMER)) {
                        if (!scenario.isExcluded(customerData)) {
                            for (TimePeriod period : demandData.getTimePeriod().list()) {
                                // The window start is the later of the period start and the
                                // experiment start. For example, a period starting on day 1 in an
                                // experiment starting on day 10 counts from day 10.
                                LocalDateTime start = period.getStartDate().atStartOfDay().isAfter(experimentStartDate)
                                        ? period.getStartDate().atStartOfDay()
                                        : experimentStartDate;
                                // This picks the earlier of the period's next-to-end day and the
                                // experiment stop. It keeps the period end when the two are equal.
                                LocalDateTime stop = !period.getNextToEndDay().atStartOfDay().isBefore(experimentStopDate)
                                        && !period.getNextToEndDay().atStartOfDay().isEqual(experimentStopDate)
                                        ? experimentStopDate
                                        : period.getNextToEndDay().atStartOfDay();
                                // Each customer facility is cast to IDestinationData. The same key
                                // arriving from several DemandData entries is summed, and
                                // different periods stay separate keys.
                                addDemandToMap(new FacilityProductKey<>((IDestinationData) customerData, product, period),
                                                            ((IDemandType) demandData.getCustomTypeInstance())
                                                                    .getTotalDemand(start,
                                                                                    stop,
                                                                                    scenario.getStartDateTime()),
                                                            null);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same flattening as initDemand(), but each product's demand is scaled by its factor for
     * converting to unitTo.
     */
    private void initDemand(MeasurementUnit unitTo) {
        totalDemandByProductDestination = new HashMap<>();
        List<DemandData> allDemandList = this.scenario.getPersistables(true, DemandData.class)
                .filterExcluded();
        for (int i = 0; i < allDemandList.size(); i++) {
            DemandData demandData = allDemandList.get(i);
            for (Product product : demandData.getProduct().list()) {
                if (product.getInclusionType() != InclusionType.Exclude) {
                    for (FacilityData customerData : PersistableUtilities.getFlatFacilitiesSet(demandData.getCustomerData(), FacilityType.CUSTOMER)) {
                        if (!scenario.isExcluded(customerData)) {
                            for (TimePeriod period : demandData.getTimePeriod().list()) {
                                LocalDateTime start = period.getStartDate().atStartOfDay().isAfter(experimentStartDate)
                                        ? period.getStartDate().atStartOfDay()
                                        : experimentStartDate;
                                LocalDateTime stop = !period.getNextToEndDay().atStartOfDay().isBefore(experimentStopDate)
                                        && !period.getNextToEndDay().atStartOfDay().isEqual(experimentStopDate)
                                        ? experimentStopDate
                                        : period.getNextToEndDay().atStartOfDay();
                                addDemandToMap(new FacilityProductKey<>((IDestinationData) customerData, product, period),
                                                            product.convertToUnit(unitTo)
                                                            * ((IDemandType) demandData.getCustomTypeInstance())
                                                                    .getTotalDemand(start,
                                                                                    stop,
                                                                                    scenario.getStartDateTime()),
                                                            null);
                            }
                        }
                    }
                }
            }
        }
    }
    

    /**
     * Structure to store total demand.
     */
    private Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProductDestination;
    
    /**
     * Records demand only if the key's facility is a destination. When any destination is an
     * ISourceData, it also passes the same amount to the best design-time source for the same
     * product and period. The recursion ends only at a key with no sourcing entry or at a source
     * that is not a destination, so sourcing chains must not loop.
     */
    private void addDemandToMap(FacilityProductKey<IDestinationData> key,
                                double periodDemand,
                                IFacilityData downStreamDest) {
        IDestinationData destinationData = key.getFacility();
        Product product = (Product)key.getProduct();
        
        boolean isAmongDestinations = false;
        if (destinationDatas.contains(destinationData)) {
            // The 1e-6 threshold drops zero and negative demand, so stored values are always above
            // it.
            if (periodDemand > 1.e-6) {
                double curTotal = CollectionUtil
                        .getOrPutDefault(totalDemandByProductDestination, key, 0d);
                totalDemandByProductDestination.put(key, curTotal + periodDemand);
            }
            if (downStreamDest != null) {
                // The pair records that this destination received demand passed up from a
                // downstream destination that is also in the set.
                downAndUpFacilitiesConsideredAtOnce.add(new Pair<>(downStreamDest, destinationData));
            }
            isAmongDestinations = true;
        }
        
        
        // Without any ISourceData destination, demand stays at the facility where it was recorded.
        if (!destContainsISourceData) {
            return;
        }
        
        // the demand is passed recursively upstream to the best design time source
        // of the destination, if that source is a destination itself
        ISourceData bestDesignTimeSource = bestDesignTimeSource(key);
        if (bestDesignTimeSource != null && bestDesignTimeSource instanceof IDestinationData) {
            // The downstream facility is passed on only if this one is a destination. Otherwise
            // the next level records no pair.
            addDemandToMap(new FacilityProductKey<>((IDestinationData) bestDesignTimeSource, product, key.getPeriod()),
                                        periodDemand,
                                        isAmongDestinations ? destinationData : null);
        }  
    }

    /**
     * whether keep source data into account for the downstream flow computation.<br>
     * used to ensure downstream demand is not accounted twice if already input in
     * destinationData collection
     */
    private boolean destContainsISourceData;

    /**
     * Sourcing data by flattened destination, product and period, otherwise get
     * data by flattened destination from scenario won't work.<br>
     * Built lazily on the first lookup of the best design time source.
     */
    private Map<FacilityProductKey<IDestinationData>, SourcingDataGFA> sourcingByDestination;

    /**
     * Accounts only for destinations and upstream sourcing data.
     * 
     * @param key
     * @return source of the sourcing data for the key or null if there is none
     */
    private ISourceData bestDesignTimeSource(FacilityProductKey<IDestinationData> key) {
        // The map is built on first use, so getSourcing returns null until some demand has been
        // passed upstream.
        if (sourcingByDestination == null) {
            initSourcing();
        }
        SourcingDataGFA sourcingDataGFA = sourcingByDestination.get(key);
        if (sourcingDataGFA == null) {
            return null;
        }
        return sourcingDataGFA.getSource();
    }

    /**
     * Init source data from source data gfa.
     * 
     */
    private void initSourcing() {
        sourcingByDestination = new LinkedHashMap<>();
        List<SourcingDataGFA> allSourcingData = scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded();
        for (int i = 0; i < allSourcingData.size(); i++) {
            SourcingDataGFA sd = allSourcingData.get(i);
            // Entries without a product are skipped silently. Entries without a period are only
            // logged at debug level.
            if (sd.getProduct() != null) {
                if (sd.getTimePeriod() == null) {
                    LOGGER.debug("Sourcing data GFA does not have a time period! Set a time period for {}", sd);
                } else {
                    for (Product product : sd.getProduct().list()) {
                        for (TimePeriod period : sd.getTimePeriod().list()) {
                            for (IDestinationData dd : sd.getFlatDestination()) {
                                // A later sourcing entry for the same destination, product and
                                // period replaces an earlier one.
                                sourcingByDestination.put(new FacilityProductKey<>(dd, product, period), sd);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 
     * @param productCoefficient product coefficient the demand is multiplied with
     * @return map from keys given by destination to the demand
     */
    public Map<IDestinationData, Double> aggregateWithCoeff(Function<Product, Double> productCoefficient) {
        Map<IDestinationData, Double> weightedDemandByDest = new HashMap<>();
        // Sums over all products and periods of a destination, each weighted. For example, 10 of A
        // and 5 of B with coefficients 2 and 1 give 25. A null coefficient throws on unboxing.
        totalDemandByProductDestination.keySet().stream().forEach(key -> {
                    // need to check if facility is in the map or not
                    double curWeight = weightedDemandByDest.getOrDefault(key.getFacility(), 0d);
                    weightedDemandByDest.put(key.getFacility(),
                                             totalDemandByProductDestination.get(key) * productCoefficient.apply((Product) key.getProduct()) + curWeight);
        }
        );
        return weightedDemandByDest;
    }

    /**
     * 
     * @param productCoefficient product coefficient the demand is multiplied with
     * @return map from facility product keys to the demand
     */
    public Map<FacilityProductKey<IDestinationData>, Double> totalDemand(Function<Product, Double> productCoefficient) {
        Map<FacilityProductKey<IDestinationData>, Double> totalDemand = new HashMap<>();
        for (Map.Entry<FacilityProductKey<IDestinationData>, Double> fpkDemand : totalDemandByProductDestination.entrySet()) {
            FacilityProductKey<IDestinationData> fpk = fpkDemand.getKey();
            // The copy equals fpk, so the result has the same keys as the stored map, each scaled
            // by its coefficient.
            FacilityProductKey<IDestinationData> fpkGeneral = new FacilityProductKey<>(fpk.getFacility(), fpk.getProduct(),
                                                                                                       fpk.getPeriod());
            double curTotal = totalDemand.getOrDefault(fpkGeneral, 0d);
            totalDemand.put(fpkGeneral,
                            curTotal + fpkDemand.getValue() * productCoefficient.apply((Product) fpk.getProduct()));
        }
        return totalDemand;
    }

    public double totalDemand() {
        return totalDemandByProductDestination.values().stream().mapToDouble(d -> d).sum();
    }

    public double totalDemand(IDestinationData destinationData,
                              Product product) {
        double res = 0.0;
        // Only periods in the scenario's all-periods group are summed. Stored keys with other
        // periods are not counted here, unlike in totalDemand().
        for (TimePeriod period : scenario.getAllPeriodsGroup().list()) {
            res += totalDemandByProductDestination.getOrDefault(new FacilityProductKey<>(destinationData, product, period),
                                                       0d);
        }
        return res;
    }

    public double totalDemand(IDestinationData destinationData) {
        double res = 0.0;
        // Counts only period and product combinations listed in the scenario's all-periods and
        // all-products groups.
        for (TimePeriod period : scenario.getAllPeriodsGroup().list()) {
            for (Product product : scenario.getAllProductsGroup().list()) {
                res += totalDemandByProductDestination.getOrDefault(new FacilityProductKey<>(destinationData, product, period),
                                                                   0d);
            }
        }
        return res;
    }

    public double totalDemand(IDestinationData destinationData,
                              Product product,
                              TimePeriod period) {
        return totalDemandByProductDestination.getOrDefault(new FacilityProductKey<>(destinationData, product, period),
                                                   0d);
    }

    /**
     * The returned list is a fresh copy, so changing it leaves destinationDatas unchanged.
     */
    public List<IDestinationData> getAllDestinations() {
        List<IDestinationData> allDests = new ArrayList<IDestinationData>();
        allDests.addAll(destinationDatas);
        return allDests;
    }

    /**
     * Pairs of downstream and upstream facilities whose demand is considered at once.
     */
    private Set<Pair<IFacilityData, IFacilityData>> downAndUpFacilitiesConsideredAtOnce;

    /**
     * Returns the live set, so callers' changes affect this instance.
     */
    public Set<Pair<IFacilityData, IFacilityData>> getDownAndUpFacilitiesConsideredAtOnce() {
        return downAndUpFacilitiesConsideredAtOnce;
    }

    public Map<FacilityProductKey<IDestinationData>, SourcingDataGFA> getSourcing() {
        return sourcingByDestination;
    }
}
