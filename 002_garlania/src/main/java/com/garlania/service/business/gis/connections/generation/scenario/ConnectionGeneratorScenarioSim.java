/*
 * Generates routed connections for a SIM scenario from its sourcing records and shipping policies.
 * Shipping policies are first turned into a map from source id to shippable product ids, and for
 * each sourcing record this becomes a map from product id to the record's usable sources that may
 * ship it. For each destination, product and period with demand, the sources with inventory are
 * narrowed to the best ones through the cache, and each path from such a source whose vehicle can
 * carry the product and is covered by a shipping policy becomes a connection.
 */
package com.garlania.service.business.gis.connections.generation.scenario;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;
import com.garlania.service.business.gis.connections.generation.IConnectionGenerator;
import com.garlania.service.domain.util.cacher.Cacher;
import com.garlania.service.exception.ManagerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConnectionGeneratorScenarioSim extends AConnectionGeneratorScenario {

    /**
     * Sourcing records drive which sources, destinations, products and periods are combined.
     */
    private final List<SourcingData> sourcingDataList;
    /**
     * Shipping policies decide which products a source may ship and which vehicle moves are
     * allowed.
     */
    private final List<ShippingPolicy> shippingPolicyList;

    public ConnectionGeneratorScenarioSim(Scenario scenario, ALXOnlineRouteProvider alxOnlineRouteProvider) {
        super(scenario, alxOnlineRouteProvider);
        // Rejects any scenario whose type is not SIM before its sourcing records and shipping
        // policies are read.
        if (scenario.getType() != ScenarioType.SIM)
            throw ManagerException.invalidPropertyValue(Messages.ConnectionGeneratorScenarioSim_Scenario_type, scenario.getType());
        sourcingDataList = scenario.getPersistables(true, SourcingData.class);
        shippingPolicyList = scenario.getPersistables(true, ShippingPolicy.class);
    }

    @Override
    public Map<Location, Set<Location>> requestDistanceMap() {
        HashMap<Location, Set<Location>> distanceMap = new HashMap<>();
        // Excluded sourcing records are not skipped here and shipping policies are ignored; only
        // facilities that are excluded or have no location are dropped.
        for (SourcingData sourcingData : sourcingDataList) {
            Set<Location> sources = filter(sourcingData.getFlatSources()).stream()
                    .map(IFacilityData::getLocation)
                    .collect(Collectors.toSet());

            List<Location> destinations = filter(sourcingData.getFlatDestination()).stream()
                    .map(IFacilityData::getLocation)
                    .toList();

            // Records sharing a source location add their destination locations to the same set.
            for (Location source : sources)
                distanceMap.computeIfAbsent(source, location -> new HashSet<>())
                        .addAll(destinations);
        }
        return distanceMap;
    }



    @Override
    public List<Connection> getConnections(BooleanSupplier terminateCondition,
                                           IConnectionGenerator.GenerationCallBack callBack) {
        if (terminateCondition.getAsBoolean())
            return Collections.emptyList();
        long lastLog = System.currentTimeMillis();
        ArrayList<Connection> connections = new ArrayList<>();
        // Built once per call from all shipping policies and shared by every sourcing record
        // below.
        Map<Long, Set<Long>> shippableProductIdsBySource = getShippableProductIdsBySource();

        for (SourcingData sourcingData : sourcingDataList) {
            if (sourcingData.isExcluded())
                continue;

            List<ISourceData> sources = sourcingData.getFlatSources().stream()
                    .filter(s -> s != null && !s.isExcluded() && s.getLocation() != null)
                    .toList();
            List<IDestinationData> destinations = sourcingData.getFlatDestination().stream()
                    .filter(d -> d != null && !d.isExcluded() && d.getLocation() != null)
                    .toList();
            // A record with no product set or no period set is skipped whole.
            if (sourcingData.getProduct() == null) continue;
            List<Product> products = sourcingData.getProduct().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .toList();
            if (sourcingData.getTimePeriod() == null) continue;
            List<TimePeriod> periods = sourcingData.getTimePeriod().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .toList();
            // Grouped once per record so each product can look up its shippable sources without
            // scanning all sources again.
            Map<Long, List<ISourceData>> allowedSourcesByProductId =
                    allowedSourcesByProductId(sources, shippableProductIdsBySource);

            for (IDestinationData destination : destinations) {
                for (Product product : products) {
                    for (TimePeriod period : periods) {
                        // On cancel the partial result is dropped and an empty list returned.
                        if (terminateCondition.getAsBoolean())
                            return Collections.emptyList();
                        long now = System.currentTimeMillis();
                        // Progress callback fires at most once per 2000 ms of elapsed time.
                        if (callBack != null && now - lastLog >= 2000) {
                            callBack.execute();
                            lastLog = now;
                        }
                        // Demand is checked first so the source, best-source and path lookups are
                        // done only for destinations that need the product.
                        boolean demandAtDest = checkDestination(destination, product, period);
                        if (!demandAtDest)
                            continue;

                        // A product no source may ship is absent from the map and yields an empty
                        // list; the remaining sources must have inventory of the product in the
                        // period.
                        List<ISourceData> allowedSources = allowedSourcesByProductId
                                .getOrDefault(product.getId(), List.of()).stream()
                                .filter(source -> checkSource(product, period, source))
                                .toList();
                        if (allowedSources.isEmpty())
                            continue;
                        // Best sources are chosen by the cache from the allowed sources only, in
                        // the context of this sourcing record.
                        List<ISourceData> bestSources =
                                getBestSources(destination, product, period, sourcingData, allowedSources);

                        for (ISourceData source : bestSources) {
                            List<PathData> paths = getPaths(source, destination, period);
                            for (PathData path : paths) {
                                // The null test guards the later calls; canCarry is tested before
                                // the shipping policy lookup, so a vehicle that cannot carry the
                                // product never costs that lookup.
                                if (path.getVehicleType() == null
                                        || !path.getVehicleType().canCarry(product)
                                        || !isShippingPolicyExists(destination, period, path.getVehicleType(), source))
                                    continue;
                                // One connection per accepted path, so a source and destination
                                // pair can appear once per suitable vehicle type.
                                connections.add(BasicConnection.builder()
                                        .from(source)
                                        .to(destination)
                                        .product(product)
                                        .period(period)
                                        .vehicleType(path.getVehicleType())
                                        .straight(path.isStraight())
                                        .build());
                            }
                        }
                    }
                }
            }
        }
        return connections;
    }

    private List<PathData> getPaths(ISourceData source, IDestinationData destination, TimePeriod period) {
        // Paths come from the Cacher utility, given this generator's scenario and route provider.
        return Cacher.getPaths(scenario, source, destination,
                null, period, alxOnlineRouteProvider);
    }


    private List<ISourceData> getBestSources(IDestinationData destinationData, Product product, TimePeriod period,
                                             SourcingData sourcingData,
                                             List<ISourceData> sources) {
        // Passes the route provider and the sourcing record along, so the choice can depend on
        // routes and on this record's data.
        return Cacher.getBestSource(scenario, destinationData, product,
                alxOnlineRouteProvider,
                period, sourcingData, sources);
    }

    private boolean isShippingPolicyExists(IDestinationData destination, TimePeriod period,
                                           VehicleType vehicleType, ISourceData source) {
        // True when a shipping policy in the scenario covers this source, destination, vehicle
        // type and period.
        return Cacher.shippingPolicyExists(scenario, source, destination, vehicleType, period);
    }

    private boolean checkSource(Product product, TimePeriod period, ISourceData source) {
        // A source qualifies only when it holds inventory of the product in the period.
        return Cacher.inventoryExists(scenario, source, product, period);
    }


    private boolean checkDestination(IDestinationData destination, Product product, TimePeriod period) {
        // Customers need demand; other destinations are cast to ISourceData and must hold
        // inventory of the product themselves.
        return destination instanceof CustomerData
                ? Cacher.demandExists(scenario,
                (CustomerData) destination, product, period)
                : checkSource(product, period, (ISourceData) destination);
    }

    /**
     * Excluded policies and policies without products add nothing, and a site in several policies
     * gets the union of their product ids: policy one with products {10, 11} at site 5 and policy
     * two with {11, 12} at site 5 give 5 to {10, 11, 12}. Sites are used as listed, and a policy
     * whose products are all excluded still gives its sites an empty set.
     */
    private Map<Long, Set<Long>> getShippableProductIdsBySource() {
        Map<Long, Set<Long>> result = new HashMap<>();

        for (ShippingPolicy shipping : shippingPolicyList) {
            if (shipping.isExcluded() || shipping.getProduct() == null)
                continue;
            Set<Long> productIds = shipping.getProduct().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .map(AProduct::getId)
                    .collect(Collectors.toSet());
            for (ISourceData source : shipping.getFlatSites()) {
                result.computeIfAbsent(source.getId(), k -> new HashSet<>())
                        .addAll(productIds);
            }
        }
        return result;
    }
    /**
     * Inverts the source map for the given sources: sources 5 with {10, 11} and 6 with {11} give
     * 10 to [5] and 11 to [5, 6]. Sources with no entry or an empty set are dropped, and each list
     * keeps the order of the input sources.
     */
    private Map<Long, List<ISourceData>> allowedSourcesByProductId(List<ISourceData> sources,
                                                                    Map<Long, Set<Long>> shippableProductIdsBySource) {
        return sources.stream()
                .flatMap(s -> {
                    Set<Long> prodIds = shippableProductIdsBySource.get(s.getId());
                    if (prodIds == null || prodIds.isEmpty()) return Stream.empty();
                    return prodIds.stream().map(pid -> Map.entry(pid, s));
                })
                .collect(Collectors.groupingBy(Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
    }

}
