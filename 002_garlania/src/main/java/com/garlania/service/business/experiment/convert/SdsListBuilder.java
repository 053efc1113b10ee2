/*
 * Expands a scenario's sourcing strategies into SourceDestinationSourcing entries, one per
 * accepted combination of destination, period, product, source and route path. A source is kept
 * for a product only if a shipping policy lists that source with that product and inventory of the
 * product exists there in the period. A path yields an entry only if a shipping policy exists for
 * its vehicle type and the destination has demand (or, for customers, a push policy) or inventory.
 * SIM scenarios expand every allowed source and flag which are best sources; other scenario types
 * expand only the best sources. The grouped variant brackets the build and the facility grouping
 * between two Cacher clears for the scenario.
 */
package com.garlania.service.business.experiment.convert;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Util class for building SDS list from scenario
 */
public final class SdsListBuilder {

    /**
     * Private so the class, which holds only static methods, is never instantiated.
     */
    private SdsListBuilder() {}
            
    /**
     * Builds the SDS list for a given scenario and updates the facility wrappers with groups.
     *
     * @param scenario       the scenario for which to build the SDS list
     * @param routeProvider  the route provider to use for route calculations
     * 
     * @return a list of SourceDestinationSourcing objects
     */
    public static List<SourceDestinationSourcing> buildScenarioSdsListWithGroups(final Scenario scenario, 
            final IRouteProvider routeProvider) {
        // The build and the grouping both run between this clear and the one after grouping.
        Cacher.clear(scenario);
        final List<SourceDestinationSourcing> scenarioSdsList = buildScenarioSdsList(scenario, routeProvider);
        // Grouping receives exactly the list built above, so it must run after the build.
        updateFacilityWrappersWithGroups(scenario, scenarioSdsList);
        Cacher.clear(scenario);
        return scenarioSdsList;
    }
    
    /**
     * Builds the SDS list for a given scenario.
     *
     * @param scenario       the scenario for which to build the SDS list
     * @param routeProvider  the route provider to use for route calculations
     * 
     * @return a list of SourceDestinationSourcing objects
     */
    public static List<SourceDestinationSourcing> buildScenarioSdsList(final Scenario scenario, 
            final IRouteProvider routeProvider) {
        
        final List<SourceDestinationSourcing> sdsList = new ArrayList<>();
        final List<SourcingData> sourcingDatas = scenario.getSourcingDatas();
        
        // Maps a sourcing id to the ids of its selected products, with every value true. A
        // sourcing whose product selection is null or empty gets no entry. Duplicate product ids
        // collapse to one key. These three lookup maps are only passed on to getBestSource.
        final Map<Long, Map<Long, Boolean>> productForSourcingMap = new HashMap<>();
        sourcingDatas.forEach(sd -> {
            if (sd.getProduct() != null) {
                final List<Product> productList = sd.getProduct().list();
                if (!productList.isEmpty()) {
                    final Map<Long, Boolean> productMap = new HashMap<>();
                    productList.forEach(p-> productMap.put(p.getId(), true));
                    productForSourcingMap.put(sd.getId(), productMap);
                }
            }
        });
        
        // Same shape as the product map, keyed by sourcing id with the ids of its flattened
        // destinations.
        final Map<Long, Map<Long, Boolean>> destinationsForSourcingMap = new HashMap<>();
        sourcingDatas.forEach(sd -> {
            if (sd.getFlatDestination() != null) {
                final List<IDestinationData> destinationDataList = sd.getFlatDestination();
                if (!destinationDataList.isEmpty()) {
                    final Map<Long, Boolean> destinationMap = new HashMap<>();
                    destinationDataList.forEach(p-> destinationMap.put(p.getId(), true));
                    destinationsForSourcingMap.put(sd.getId(), destinationMap);
                }
            }
        });
        
        // Same shape again, holding the ids of each sourcing's selected time periods.
        final Map<Long, Map<Long, Boolean>> periodForSourcingMap = new HashMap<>();
        sourcingDatas.forEach(sd -> {
            if (sd.getTimePeriod() != null) {
                final List<TimePeriod> periodDataList = sd.getTimePeriod().list();
                if (!periodDataList.isEmpty()) {
                    final Map<Long, Boolean> periodMap = new HashMap<>();
                    periodDataList.forEach(p-> periodMap.put(p.getId(), true));
                    periodForSourcingMap.put(sd.getId(), periodMap);
                }
            }
        });

        // Step 1: Build product shippability map from shipping policies
        // For each source, which product IDs can be shipped (have a shipping policy)?
        final Map<Long, Set<Long>> shippableProductIdsBySource = new HashMap<>();
        final List<ShippingPolicy> shippingPolicies = scenario.getShippingPolicies();
        
        for (final ShippingPolicy sp : shippingPolicies) {
            // Null product ids are dropped, so they never count as shippable.
            final Set<Long> productIds = sp.getProduct().list().stream()
                    .map(AProduct::getId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            
            for (final ISourceData source : sp.getFlatSites()) {
                // A source named by several policies accumulates the union of their products. For
                // example, policy A with products {1,2} and policy B with {2,3}, both at source S,
                // give S -> {1,2,3}.
                shippableProductIdsBySource.computeIfAbsent(source.getId(), k -> new HashSet<>()).addAll(productIds);
            }
        }
        
        // Step 2: Iterate through each SourcingData strategy
        final boolean isSim = scenario.getType() == ScenarioType.SIM;
        for (final SourcingData sd : sourcingDatas) {
            final List<ISourceData> sources = sd.getFlatSources();
            // Skips a sourcing with no sources, whose first source is null, or with no product or
            // period selection; later source entries are not checked.
            if (sources.isEmpty() || sources.get(0) == null || sd.getProduct() == null || sd.getTimePeriod() == null) {
                continue;
            }
            
            // Copied into new lists before the loops below iterate them.
            final List<Product> products = new ArrayList<>(sd.getProduct().list());
            final List<TimePeriod> periods = new ArrayList<>(sd.getTimePeriod().list());
            
            // Build map: product -> sources that can ship it (intersection of sourcing sources + shippable)
            final Map<Long, List<ISourceData>> allowedSourcesByProductId = sources.stream()
                    .flatMap(s -> {
                        // A source with no shipping policy contributes no pairs, so no product can
                        // use it.
                        final Set<Long> prodIds = shippableProductIdsBySource.get(s.getId());
                        if (prodIds == null || prodIds.isEmpty()) {
                            return Stream.empty();
                        }
                        // Emits (productId, source) pairs that are then grouped by product id,
                        // keeping the sourcing's source order. For example, sources [S1,S2] where
                        // S1 ships {1,2} and S2 ships {2} give {1:[S1], 2:[S1,S2]}.
                        return prodIds.stream().map(pid -> Map.entry(pid, s));
                    })
                    .collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())
                    ));
            
            for (final IDestinationData dest : sd.getFlatDestination()) {
                if (dest == null) {
                    continue;
                }
                
                // Loop nesting (destination, then period, then product, then source, then path)
                // sets the order of entries in the returned list.
                for (final TimePeriod period : periods) {
                    for (final Product product : products) {
                        // Products that no source of this sourcing can ship get an empty list. The
                        // remaining sources are narrowed to those holding inventory of this
                        // product in this period.
                        final List<ISourceData> allowedSources = allowedSourcesByProductId
                                .getOrDefault(product.getId(), List.of())
                                .stream()
                                .filter(source -> Cacher.inventoryExists(scenario, source, product, period))
                                .toList();
                        if (allowedSources.isEmpty()) {
                            continue;
                        }
                        
                        // Customers need demand; other destinations need inventory
                        final boolean isCustomer = (dest instanceof CustomerData);
                        // Computed once per destination, product and period, then reused for every
                        // source and path. A non-customer destination is cast to ISourceData, so
                        // it must implement that interface or a ClassCastException is thrown.
                        final boolean demandAtDest = isCustomer 
                                ? Cacher.demandExists(scenario, (CustomerData) dest, product, period)
                                : Cacher.inventoryExists(scenario, (ISourceData) dest, product, period);
                        
                        // Chooses among the inventory-holding allowed sources, using the three
                        // lookup maps and every sourcing of the scenario.
                        final List<ISourceData> bestSource = ScenarioUtilities.getBestSource(scenario, dest, product, routeProvider, 
                                allowedSources, period, productForSourcingMap, destinationsForSourcingMap, periodForSourcingMap, sourcingDatas);
                        // Only SIM needs fast membership checks against the best sources. The set
                        // stays null otherwise and is read only inside the SIM branch.
                        final Set<ISourceData> bestSourceSet = isSim ? new HashSet<>(bestSource) : null;
                        
                        // SIM walks every allowed source so that non-best sources are still
                        // recorded, with their best-source flag false.
                        final List<ISourceData> sourcesToIterate = isSim ? allowedSources : bestSource;

                        for (final ISourceData sourceData : sourcesToIterate) {
                            // Each path between the source and the destination in the period can
                            // produce its own entry.
                            final List<PathData> paths = ScenarioUtilities.getPaths(scenario, sourceData, dest, period, routeProvider);
                            
                            for (final PathData pathData : paths) {
                                final boolean shippingPolicyExists = Cacher.shippingPolicyExists(
                                        scenario, sourceData, dest, pathData.getVehicleType(), period);
                                final boolean push = Cacher.isPushPolicy(scenario, sourceData, dest, pathData.getVehicleType(), period);
                                // For a customer, a push policy stands in for missing demand. A
                                // customer with no demand but a push policy is included. A
                                // non-customer destination with no inventory is excluded even when
                                // the policy is push.
                                final boolean demandOrInvAtDest = isCustomer ? (demandAtDest || push) : demandAtDest;
                                
                                if (shippingPolicyExists && demandOrInvAtDest) {
                                    // The sourcing amount is fixed at 1.0 for every entry built
                                    // here.
                                    final SourceDestinationSourcing sds = new SourceDestinationSourcing(sourceData, dest, 1.0, product, 
                                            pathData.getVehicleType(), pathData, period, scenario);
                                    
                                    // Entries for non-SIM scenarios don't get these flags set
                                    // here.
                                    if (isSim) {
                                        sds.setBestSource(bestSourceSet.contains(sourceData));
                                        // Always true at this point, because the enclosing
                                        // condition requires it.
                                        sds.setShippingPolicyExists(shippingPolicyExists);
                                        sds.setPush(push);
                                        sds.setDemandAtDest(demandAtDest);
                                    }
                                    
                                    sdsList.add(sds);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Empty when no sourcing survives the filters, for example when the scenario has no
        // shipping policies.
        return sdsList;
    }
    
    public static void updateFacilityWrappersWithGroups(final Scenario scenario, 
            final List<SourceDestinationSourcing> sourceDestinationSourcing) {
        // Delegates entirely to ScenarioUtilities with the given list.
        ScenarioUtilities.updateFacilitySdsListWithGroups(scenario, sourceDestinationSourcing);
    }
}
