/*
 * Builds the map's connection lines for a scenario from its linear flow constraints, joining each
 * non-excluded source site to each destination for every product and period of a constraint. With
 * filter info, generatePathsIncludeFilterInfo collects connection keys per source location,
 * destination location and period, remembers in which periods each line shape appears, and then
 * gives every line the union of the keys of those periods. Without filter info,
 * generatePathsNotIncludeFilterInfo draws only connections where the source has a storage
 * constraint and the destination has demand or a storage constraint, once per location pair and
 * shape, with no keys.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GISDataProviderNO extends GISDataProviderScenario {
    public GISDataProviderNO(Scenario source) {
        super(source);
    }

    @Override
    public void generatePathsIncludeFilterInfo() {
        // Keys are grouped by source location, destination location and period; display entries by
        // the two locations and line shape, holding the periods in which that shape occurs.
        Map<PeriodPathKey, Set<ConnectionKey>> allLogicKeys = new HashMap<>();
        Map<PathKey, Set<TimePeriod>> sameAppearanceConnections = new HashMap<>();

        // Constraints marked Exclude, or missing products, destination or source, add nothing.
        for (LinearFlowConstraint lfc : this.source.getPersistables(true, LinearFlowConstraint.class)) {
            if (lfc.getInclusionType() == InclusionType.Exclude)
                continue;
            if (lfc.getProducts() == null || lfc.getDestination() == null || lfc.getSource() == null) {
                continue;
            }

            List<ISourceData> flatSources = lfc.getFlatSites().stream().filter(s ->
                  s.getInclusionType() != InclusionType.Exclude

            ).collect(Collectors.toList());
            // Inside these loops source names a site and shadows the field, which is why the
            // scenario is reached as this.source.
            flatSources.removeIf(source -> source.getLocation() == null);
            List<IDestinationData> flatDestinations = lfc.getFlatDestinations();
            List<Product> products = new ArrayList<>(lfc.getProducts().list());


            products.removeIf(product -> ALXWorkspace.getInstance().getPersistableManager().isExcluded(this.source, product));

            // Stays true and goes into the same argument position of every connection key built in
            // this method.
            boolean bestSource = true;

            for (IDestinationData destinationData : flatDestinations) {
                Location destLocation = destinationData.getLocation();
                if (destinationData.getInclusionType() == InclusionType.Exclude || destinationData.getLocation() == null)
                    continue;

                for (ISourceData source : flatSources) {
                    if (source.getInclusionType() == InclusionType.Exclude || source.getLocation() == null)
                        continue;
                    Location sourceLocation = source.getLocation();
                    List<VehicleType> vehicles = lfc.getVehicleTypes();

                    for (Product product : products) {
                        for (TimePeriod period : ScenarioUtilities.filterExluded(lfc.getTimePeriod().list())) {
                            // Both flags are stored in the key but, unlike in
                            // generatePathsNotIncludeFilterInfo, do not decide whether a
                            // connection is drawn.
                            boolean inventoryAtSource = Cacher.storageConstraintExists(this.getScenario(), source, product, period);
                            boolean demandAtDest = false;
                            // Non-customer destinations are checked for a storage constraint,
                            // which casts them to ISourceData.
                            if (destinationData instanceof CustomerData) {
                                demandAtDest = Cacher.demandExists(this.getScenario(), (CustomerData) destinationData, product, period);
                            } else {
                                demandAtDest = Cacher.storageConstraintExists(this.getScenario(), (ISourceData) destinationData, product, period);
                            }

                            Set<ConnectionKey> sourceDestPeriodKeys = allLogicKeys.computeIfAbsent(new PeriodPathKey(sourceLocation, destLocation, period), key -> new HashSet<>());
                            List<PathData> paths = ScenarioUtilities.getPaths(this.source, source, destinationData, period, ALXOnlineRouteProvider.getDefaultInstance());

                            // With no path the pair is still drawn as a straight line, and its key
                            // has no vehicle and false in the position where the path-backed keys
                            // below have true.
                            if (paths.isEmpty()) {
                                PathKey displayKey = new PathKey(source.getLocation(), destinationData.getLocation(), true);
                                Set<TimePeriod> sameAppearancePeriods = sameAppearanceConnections.computeIfAbsent(displayKey, key -> new HashSet<>());
                                sameAppearancePeriods.add(period);
                                sourceDestPeriodKeys.add(new ConnectionKey(source, destinationData, product, null, period, false, inventoryAtSource, demandAtDest, bestSource, true, false));
                            }

                            for (PathData path : paths) {
                                // An empty vehicle list accepts every path's vehicle; otherwise a
                                // path of another vehicle adds neither a line nor a key.
                                if (!vehicles.isEmpty() && !vehicles.contains(path.getVehicleType())) {
                                    continue;
                                }
                                PathKey displayKey = new PathKey(source.getLocation(), destinationData.getLocation(), path.isStraight());
                                Set<TimePeriod> sameAppearancePeriods = sameAppearanceConnections.computeIfAbsent(displayKey, key -> new HashSet<>());
                                sameAppearancePeriods.add(period);
                                sourceDestPeriodKeys.add(new ConnectionKey(source, destinationData, product, path.getVehicleType(), period, true, inventoryAtSource, demandAtDest, bestSource, true, false));
                            }
                        }
                    }
                }
            }
        }
        // Each line gets the keys of every period it appears in, taken from the per-period groups
        // for its location pair, which hold keys of both shapes. Example: a straight path only in
        // P1 and a routed one only in P2 give a straight line with P1's keys and a routed line
        // with P2's keys.
        for (Map.Entry<PathKey, Set<TimePeriod>> displayEntry : sameAppearanceConnections.entrySet()) {
            Location from = displayEntry.getKey().getFrom();
            Location to = displayEntry.getKey().getTo();
            Set<ConnectionKey> logicKeys = new HashSet<>();
            for (TimePeriod period : displayEntry.getValue()) {
                Set<ConnectionKey> logicKeysPeriod = allLogicKeys.get(new PeriodPathKey(from, to, period));
                if (logicKeysPeriod != null) {
                    logicKeys.addAll(logicKeysPeriod);
                }
            }
            addConnectionLabel(from, to, displayEntry.getKey().isStraight(), logicKeys);
        }
    }

    @Override
    protected void generatePathsNotIncludeFilterInfo() {
        // Holds one entry per source location, destination location and shape, however many
        // constraints, products or periods lead to it.
        Set<PathKey> pathKeys = new HashSet<>();

        // The predicate keeps only constraints with products, destination and source set, the same
        // rule the filter-info mode applies.
        List<LinearFlowConstraint> flowConstraints = ScenarioUtilities.filterExludedAndByFilter(ALXWorkspace.getInstance().getPersistableManager().getPersistables(getScenario(), LinearFlowConstraint.class), (c) -> (c.getProducts() != null && c.getDestination() != null && c.getSource() != null));
        for (LinearFlowConstraint lfc : flowConstraints) {
            List<ISourceData> sources = ScenarioUtilities.filterExludedAndByFilter(lfc.getFlatSites(), s -> s.getLocation() != null);
            List<IDestinationData> destinations = ScenarioUtilities.filterExludedAndByFilter(lfc.getFlatDestinations(), s -> s.getLocation() != null);
            List<Product> products = ScenarioUtilities.filterExluded(lfc.getProducts().list());
            List<TimePeriod> periods = ScenarioUtilities.filterExluded(lfc.getTimePeriod().list());

            for (IDestinationData destination : destinations) {
                for (ISourceData source : sources) {
                    for (Product product : products) {
                        for (TimePeriod period : periods) {
                            boolean inventoryAtSource = Cacher.storageConstraintExists(getScenario(), source, product, period);
                            // A connection counts only when, for the same product and period, the
                            // source has a storage constraint and the destination has demand, or a
                            // storage constraint if it is not a customer.
                            if (!inventoryAtSource) {
                                continue;
                            }
                            boolean demandAtDest;
                            if (destination instanceof CustomerData) {
                                demandAtDest = Cacher.demandExists(this.getScenario(), (CustomerData) destination, product, period);
                            } else {
                                demandAtDest = Cacher.storageConstraintExists(this.getScenario(), (ISourceData) destination, product, period);
                            }
                            if (!demandAtDest) {
                                continue;
                            }
                            List<PathData> paths = ScenarioUtilities.getPaths(this.getScenario(), source, destination, period, ALXOnlineRouteProvider.getDefaultInstance());
                            for (PathData path : paths) {
                                pathKeys.add(new PathKey(source.getLocation(), destination.getLocation(), path.isStraight()));
                            }
                        }
                    }
                }
            }
        }
        pathKeys.forEach(key -> addConnectionLabel(key.getFrom(), key.getTo(), key.isStraight()));
    }
}
