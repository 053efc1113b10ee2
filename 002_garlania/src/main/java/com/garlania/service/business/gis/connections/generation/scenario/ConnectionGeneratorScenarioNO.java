/*
 * Generates routed connections for an NO scenario from its linear flow constraints. For each
 * usable constraint it combines every usable destination, source and period, fetches the paths
 * between the pair through the cache and route provider, and for each product whose source has a
 * storage constraint and whose destination has demand or storage adds one connection per path
 * whose vehicle type is allowed and can carry the product. requestDistanceMap gives, per source
 * location, the destination locations the constraints link it to.
 */
package com.garlania.service.business.gis.connections.generation.scenario;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.PathData;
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

public class ConnectionGeneratorScenarioNO extends AConnectionGeneratorScenario {

    private final List<LinearFlowConstraint> flowConstraints;

    public ConnectionGeneratorScenarioNO(Scenario scenario, ALXOnlineRouteProvider alxOnlineRouteProvider) {
        super(scenario, alxOnlineRouteProvider);
        // Rejects any scenario whose type is not NO before the flow constraints are read.
        if (scenario.getType() != ScenarioType.NO)
            throw ManagerException.invalidPropertyValue(Messages.ConnectionGeneratorScenarioNO_Scenario_type, scenario.getType());
        flowConstraints = scenario.getPersistables(true, LinearFlowConstraint.class);
    }

    @Override
    public Map<Location, Set<Location>> requestDistanceMap() {
        // Unlike getConnections, excluded constraints are not skipped here; only facilities that
        // are excluded or lack a location are dropped by filter.
        HashMap<Location, Set<Location>> distanceMap = new HashMap<>();
        for (LinearFlowConstraint lfc : flowConstraints) {
            // Sources go into a set so duplicate locations merge: two sites at location A, with
            // destinations at B and C, give a single entry A to {B, C}.
            Set<Location> sources = filter(lfc.getFlatSites()).stream()
                    .map(IFacilityData::getLocation)
                    .collect(Collectors.toSet());

            List<Location> destinations = filter(lfc.getFlatDestinations()).stream()
                    .map(IFacilityData::getLocation)
                    .toList();

            // computeIfAbsent lets several constraints sharing a source location add to one
            // destination set.
            for (Location source : sources)
                distanceMap.computeIfAbsent(source, __ -> new HashSet<>())
                        .addAll(destinations);
        }
        return distanceMap;
    }


    @Override
    public List<Connection> getConnections(BooleanSupplier terminateCondition,
                                           IConnectionGenerator.GenerationCallBack callBack) {
        // A run cancelled before starting returns an empty list without reading any constraint.
        if (terminateCondition.getAsBoolean())
            return Collections.emptyList();
        // Time of the last progress callback, used to space callbacks at least 2000 ms apart.
        long lastLog = System.currentTimeMillis();
        ArrayList<Connection> connections = new ArrayList<>();
        for (LinearFlowConstraint lfc : flowConstraints) {
            if (lfc.isExcluded())
                continue;
            List<ISourceData> sources = lfc.getFlatSites().stream()
                    .filter(s -> s != null && !s.isExcluded() && s.getLocation() != null)
                    .toList();
            List<IDestinationData> destinations = lfc.getFlatDestinations().stream()
                    .filter(d -> d != null && !d.isExcluded() && d.getLocation() != null)
                    .toList();
            // A constraint with no product set or no period set is skipped whole.
            if (lfc.getProducts() == null) continue;
            List<Product> products = lfc.getProducts().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .toList();
            if (lfc.getTimePeriod() == null) continue;
            List<TimePeriod> periods = lfc.getTimePeriod().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .toList();
            // An empty set means no vehicle restriction; the path filter below only checks
            // membership when the set is non-empty.
            Set<VehicleType> vehicles = lfc.getVehicleTypes().stream()
                    .filter(v -> v != null && !v.isExcluded())
                    .collect(Collectors.toSet());


            for (IDestinationData destination : destinations) {
                for (ISourceData source : sources) {
                    for (TimePeriod period : periods) {
                        // On cancel the partial result is dropped and an empty list returned.
                        if (terminateCondition.getAsBoolean())
                            return Collections.emptyList();
                        long now = System.currentTimeMillis();
                        if (callBack != null && now - lastLog >= 2000) {
                            callBack.execute();
                            lastLog = now;
                        }

                        // Paths are fetched once per source, destination and period and reused for
                        // every product, before any product check runs.
                        List<PathData> paths = getPaths(source, destination, period);
                        for (Product product : products) {
                            // Both checks must pass: the source needs a storage constraint for the
                            // product and period, and the destination needs demand, or storage if
                            // it is not a customer.
                            boolean inventoryAtSource = checkSource(product, period, source);
                            boolean demandAtDest = checkDestination(destination, product, period);
                            if (!inventoryAtSource || !demandAtDest)
                                continue;
                            for (PathData path : paths) {
                                // The null test comes first because the later tests call canCarry
                                // on the vehicle type; a vehicle outside a non-empty allowed set,
                                // or one that cannot carry the product, drops the path.
                                if (path.getVehicleType() == null
                                        || (!vehicles.isEmpty() && !vehicles.contains(path.getVehicleType()))
                                        || !path.getVehicleType().canCarry(product))
                                    continue;

                                // One connection per accepted path, so the same source,
                                // destination, product and period can appear several times with
                                // different vehicle types.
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

    private boolean checkSource(Product product, TimePeriod period, ISourceData source) {
        // A source qualifies only when a storage constraint exists for it with this product and
        // period.
        return Cacher.storageConstraintExists(scenario, source, product, period);
    }

    private boolean checkDestination(IDestinationData destination, Product product, TimePeriod period) {
        // Customers need demand; other destinations are cast to ISourceData and must have a
        // storage constraint themselves.
        return destination instanceof CustomerData
                ? Cacher.demandExists(scenario,
                (CustomerData) destination, product, period)
                : checkSource(product, period, (ISourceData) destination);
    }
}
