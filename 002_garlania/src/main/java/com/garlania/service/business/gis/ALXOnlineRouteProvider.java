/*
 * Answers distance, distance-type and route-geometry queries through RouteManager, using a
 * straight-line formula when asked, and preloads road data for experiments before they run. For a
 * load, initGISData first sets the experiment's cancel flag to false. It then builds a map from
 * each start location to the end locations that need road data, chosen by scenario type.
 * loadGisDataOntoCache turns that map into coordinate pairs and hands them to RouteManager with a
 * cancel check and a progress callback, and the flag is removed afterwards. cancelLoad, called
 * meanwhile, sets the flag that the cancel check polls.
 */
package com.garlania.service.business.gis;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.util.Pair;
import com.garlania.data.validation.IValidatable;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.gis.connections.generation.scenario.ConnectionGeneratorScenarioNO;
import com.garlania.service.business.gis.primitives.Distance;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;
import com.garlania.service.business.gis.primitives.Route;
import com.garlania.service.exception.ManagerException;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ALXOnlineRouteProvider implements IRouteProvider {

    /**
     * Returned as a double by getDistanceType: DISTANCE_REAL marks straight requests and distances
     * RouteManager reports as REAL, and DISTANCE_NOT_FOUND marks every other type.
     */
    public static final double DISTANCE_REAL = 0;
    public static final double DISTANCE_NOT_FOUND = 1;
    /**
     * Registry key used for experiments whose id is null, so all such experiments share one cancel
     * flag.
     */
    public static final long WITHOUT_RC_ID = -1L;
    /**
     * Cancel flag per experiment id: approveLoad puts false, cancelLoad puts true, clearRegistry
     * removes it, and isLoadCancel reads it while RouteManager loads; the concurrent map lets
     * these calls run on different threads without extra locking.
     */
    private final ConcurrentHashMap<Long, Boolean> cancelRegistry = new ConcurrentHashMap<>();

    /**
     * DO NOT USE!<br>
     * The default instance is only assigned in {@link #initInstance()}, so it is null before that.<br>
     */
    private static ALXOnlineRouteProvider defaultInstance;

    /**
     * Returns whichever bean ran initInstance last, or null before any did.
     */
    @Deprecated(forRemoval = true)
    public static ALXOnlineRouteProvider getDefaultInstance() {
        return defaultInstance;
    }

    @PostConstruct
    private void initInstance() {
        defaultInstance = this;
    }

    private final RouteManager routeManager;

    @Override
    public double getDistance(double startLat, double startLon, double endLat, double endLon, boolean straight) {
        // QuantizedCoordinates takes longitude before latitude, so the lat/lon arguments are
        // swapped into that order here and in every other constructor call in this class.
        return straight
                ? DistanceUtils.distance(startLat, startLon, endLat, endLon)
                : routeManager.getDistance(new QuantizedCoordinates(startLon, startLat, endLon, endLat)).getDistance();
    }

    @Override
    public double getRealDistance(double startLat, double startLon, double endLat, double endLon) {
        // Unlike getDistance, has no straight-line mode and always asks RouteManager.
        return routeManager.getDistance(new QuantizedCoordinates(startLon, startLat, endLon, endLat)).getDistance();
    }

    public double[] getCurveCoordinates(double startLat, double startLon, double endLat, double endLon) {
        QuantizedCoordinates key = new QuantizedCoordinates(startLon, startLat, endLon, endLat);

        Route route = routeManager.getRoute(key);

        // Copies the route's coordinates element by element, so the caller gets its own array and
        // writing to it leaves the Route's array unchanged.
        double[] coordinates = new double[route.getCoordinates().length];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = route.getCoordinates()[i];
        }
        return coordinates;
    }

    public double getDistanceType(double startLat, double startLon, double endLat, double endLon, boolean straight) {
        // A straight distance is computed, never looked up, so it always counts as real.
        if (straight) return DISTANCE_REAL;
        return routeManager.getDistance(
                new QuantizedCoordinates(
                        startLon,
                        startLat,
                        endLon,
                        endLat
                )
        ).getType() == Distance.DistanceType.REAL ? DISTANCE_REAL : DISTANCE_NOT_FOUND;
    }

    @Override
    public void initGISData(IExperimentData experimentData, boolean distanceOnly, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        // Sets this experiment's flag to false first, so a cancelLoad issued for an earlier load
        // does not abort this one.
        approveLoad(experimentData);
        final Scenario scenario = experimentData.getScenario();
        log.debug("Init gis data for: {}", experimentData);

        // Scenario types other than NO, GFA and SIM load nothing, yet the flag is still approved
        // and cleared.
        switch (scenario.getType()) {
            case NO, GFA -> initNOData(experimentData, distanceOnly, iRoutesProgressListener);
            case SIM -> initSIMData(experimentData, distanceOnly, iRoutesProgressListener);
        }
        // Clearing happens only after the load returns, so isLoadCancel sees a cancel flag for the
        // whole load.
        clearRegistry(experimentData);
    }

    public void initGISData(List<? extends IExperimentData> experimentDataList, boolean distanceOnly, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        // All experiments are approved before any loading, so cancelling any one of them is seen
        // by the shared check in loadGisDataOntoCache for the combined batch.
        experimentDataList.forEach(this::approveLoad);
        List<ScenarioType> scenarioTypes = experimentDataList.stream()
                .map(IValidatable::getScenario)
                .map(Scenario::getType)
                .distinct()
                .toList();
        // Throws when scenario types are mixed, and also for an empty list, where the distinct
        // count is 0.
        ManagerException.throwInternal(1 != scenarioTypes.size(), "All scenarios should be of the same type");
        log.debug("Init gis data for: {}", experimentDataList.stream().map(IExperimentData::toString).collect(Collectors.joining(", ")));

        ScenarioType scenarioType = scenarioTypes.get(0);
        switch (scenarioType) {
            case NO, GFA -> initNOData(experimentDataList, distanceOnly, iRoutesProgressListener);
            case SIM -> initSIMData(experimentDataList, distanceOnly, iRoutesProgressListener);
        }
        experimentDataList.forEach(this::clearRegistry);
    }

    /**
     * Skips scenario analysis: the caller supplies the start-to-end location map directly.
     */
    public void initGISData(IExperimentData experimentData, boolean distanceOnly, Map<Location, Set<Location>> toDownload, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        approveLoad(experimentData);
        log.debug("Init gis data for: {}", experimentData);
        loadGisDataOntoCache(experimentData, distanceOnly, toDownload, iRoutesProgressListener);
        clearRegistry(experimentData);
    }

    private void initNOData(IExperimentData experimentData, boolean distanceOnly, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        initNOData(List.of(experimentData), distanceOnly, iRoutesProgressListener);
    }

    /**
     * Merges every scenario's requested start-to-end map into one, so a pair requested by several
     * experiments is downloaded once.
     */
    private void initNOData(List<? extends IExperimentData> experimentDataList, boolean distanceOnly, Consumer<Pair<Long, Long>> iRoutesProgressListener) {

        Map<Location, Set<Location>> toDownload = new HashMap<>();
        for (IExperimentData experimentData : experimentDataList) {
            final Scenario scenario = experimentData.getScenario();
            // Creates a ConnectionGeneratorScenarioNO only to ask it which location pairs need
            // distances; it is handed this provider.
            ConnectionGeneratorScenarioNO dummyGenerator = new ConnectionGeneratorScenarioNO(scenario, this);

            Map<Location, Set<Location>> scenarioToDownload = dummyGenerator.requestDistanceMap();
            for (Map.Entry<Location, Set<Location>> entry : scenarioToDownload.entrySet()) {
                // Union per start location; the sets drop duplicate end locations.
                toDownload.computeIfAbsent(entry.getKey(), location -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        // One load serves the union of all experiments, so the progress listener sees a single
        // total.
        loadGisDataOntoCache(experimentDataList, distanceOnly, toDownload, iRoutesProgressListener);
    }

    private void initSIMData(IExperimentData experimentData, boolean distanceOnly, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        initSIMData(List.of(experimentData), distanceOnly, iRoutesProgressListener);
    }

    private void initSIMData(List<? extends IExperimentData> experimentDataList, boolean distanceOnly, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        Map<Location, Set<Location>> toDownload = new HashMap<>();
        // Declared outside the experiment loop, so non-straight paths found in earlier experiments
        // also qualify pairs in later ones, while ownFleet is rebuilt for each experiment.
        Map<Location, Set<Location>> nonStraightPathExists = new HashMap<>();

        for (IExperimentData experimentData : experimentDataList) {
            final Set<ISourceData> ownFleet = new HashSet<>();

            Scenario scenario = experimentData.getScenario();
            //getting all the locations, where own fleet resides
            for (VehicleRestriction vr : scenario.getPersistables(true, VehicleRestriction.class).filterExcluded()) {
                // Collects the sites named by own-fleet vehicle restrictions; used below to decide
                // whether the return leg is needed.
                ownFleet.add(vr.getSite());
            }
            //getting non-linear paths data
            for (PathData path : scenario.getPersistables(true, PathData.class).filterExcluded()) {
                // Straight paths add nothing to the download set.
                if (path.isStraight()) continue;

                List<Location> to = path.getTo().list();
                // Every from-location gets every to-location, so a path with 2 origins and 3
                // targets adds 6 possible pairs.
                for (Location l : path.getFrom().list()) {
                    Set<Location> destinations = nonStraightPathExists.computeIfAbsent(l, k -> new HashSet<>());
                    destinations.addAll(to);
                }
            }

            // For a variation experiment, lists for each facility the alternative locations its
            // variation would move it to, so routes from and to those places are loaded as well.
            HashMap<IFacilityData, List<Location>> variationFacilityToLocations = new HashMap<>();
            if (experimentData instanceof VariationExperimentData variationExperimentData) {
                for (Variation<?> variation : variationExperimentData.getVariations()) {
                    Object value = variation.getAccessor().getValue();
                    Object object = variation.getAccessor().getObject();
                    // Only variations whose current value is a Location on a facility object
                    // count; each variator value that is a Location is added.
                    if (value instanceof Location && object instanceof IFacilityData facilityData) {
                        for (int i = 0; i < variation.getVariator().size(); i++) {
                            if (variation.getVariator().getValue(i) instanceof Location toLocation) {
                                variationFacilityToLocations.computeIfAbsent(facilityData, k -> new ArrayList<>()).add(toLocation);
                            }
                        }
                    }
                }
            }

            //getting list of sources and corresponding available destinations
            for (SourcingData sourcingData : scenario.getPersistables(true, SourcingData.class).filterExcluded()) {
                for (ISourceData source : sourcingData.getFlatSources()) {
                    // The facility's own location comes first, then any variation locations.
                    List<Location> sourceLocations = getLocationsIncludingVariationLocations(source, variationFacilityToLocations);
                    for (IDestinationData destination : sourcingData.getFlatDestination()) {
                        List<Location> destinationLocations = getLocationsIncludingVariationLocations(destination, variationFacilityToLocations);
                        for (Location sourceLocation : sourceLocations) {
                            for (Location destinationLocation : destinationLocations) {
                                //write destination to load, in case some of the paths from it exists
                                if (nonStraightPathExists.containsKey(sourceLocation) && nonStraightPathExists.get(sourceLocation).contains(destinationLocation)) {
                                    Set<Location> destinations = toDownload.computeIfAbsent(sourceLocation, k -> new HashSet<>());
                                    destinations.add(destinationLocation);
                                }
                                //write source location into a target of destination download,
                                //in case we have own fleet, which rides from there, and have paths there.
                                if (ownFleet.contains(source) && nonStraightPathExists.containsKey(destinationLocation) && nonStraightPathExists.get(destinationLocation).contains(sourceLocation)) {
                                    Set<Location> toBack = toDownload.computeIfAbsent(destinationLocation, k -> new HashSet<>());
                                    toBack.add(sourceLocation);
                                }
                            }
                        }
                    }
                }
            }

            //Check, if we have milkruns with paths
            for (MilkRunData milkRun : scenario.getPersistables(true, MilkRunData.class).filterExcluded()) {
                // Gathers the run's source and destination locations in a set, so a location
                // visited twice counts once.
                Set<Location> allLocations = new HashSet<>();
                allLocations.add(milkRun.getSource().getLocation());
                milkRun.getDestinations().forEach(d -> allLocations.add(d.getLocation()));
                for (Location l : allLocations) {
                    // An entry is created even when the location has no non-straight path; an
                    // empty set produces no coordinate pair later.
                    Set<Location> destinations = toDownload.computeIfAbsent(l, k -> new HashSet<>());
                    if (nonStraightPathExists.containsKey(l)) {
                        // Intersects the run's locations with the non-straight targets of l: with
                        // run locations A, B and C and paths from A to B and to D, A gets only B.
                        Set<Location> filtered = new HashSet<>(allLocations);
                        filtered.retainAll(nonStraightPathExists.get(l));
                        destinations.addAll(filtered);
                    }
                }
            }
        }

        // As in initNOData, one load serves every experiment in the list.
        loadGisDataOntoCache(experimentDataList, distanceOnly, toDownload, iRoutesProgressListener);
    }

    /**
     * Returns a new list on each call; a facility without variations yields just its own location.
     */
    private List<Location> getLocationsIncludingVariationLocations(@NotNull IFacilityData facility, @NotNull Map<IFacilityData, List<Location>> variationFacilityToLocations) {
        //all facilities where variation (location) should be taken into account if it would be applied, to download routes from/to it, as well.
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(facility.getLocation());
        if (variationFacilityToLocations.containsKey(facility)) {
            locations.addAll(variationFacilityToLocations.get(facility));
        }
        return locations;
    }

    public void loadGisDataOntoCache(IExperimentData experimentData, boolean distanceOnly, Map<Location, Set<Location>> toDownload, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        loadGisDataOntoCache(List.of(experimentData), distanceOnly, toDownload, iRoutesProgressListener);
    }

    public void loadGisDataOntoCache(List<? extends IExperimentData> experimentDataList, boolean distanceOnly, Map<Location, Set<Location>> toDownload, Consumer<Pair<Long, Long>> iRoutesProgressListener) {
        // Ids may be null; isLoadCancel maps null to WITHOUT_RC_ID.
        List<Long> rcIds = experimentDataList.stream().map(IModelObject::getId).toList();
        String experimentDataListStringCommaSeparated = experimentDataList.stream().map(IExperimentData::toString).collect(Collectors.joining(", "));

        // The logged count is the sum of set sizes, taken before the pairs are deduplicated.
        log.debug("Download routes for {} was started, need to load {} routes.", experimentDataListStringCommaSeparated, toDownload.values().stream().mapToLong(Set::size).sum());
        // Flattens the map into one QuantizedCoordinates per start/end pair, longitude first;
        // collecting into a set requests pairs that are equal as QuantizedCoordinates only once.
        Set<QuantizedCoordinates> startEndCordsToDownload = toDownload.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(destination -> new QuantizedCoordinates(entry.getKey().getLongitude(), entry.getKey().getLatitude(), destination.getLongitude(), destination.getLatitude())))
                .collect(Collectors.toSet());

        // With distanceOnly, RouteManager is asked only for distances; otherwise full routes are
        // ensured.
        if (distanceOnly) {
            // The cancel supplier reports true as soon as any experiment of the batch is flagged,
            // and RouteManager receives it as its cancel check.
            routeManager.ensureDistancesLoaded(
                    startEndCordsToDownload,
                    () -> rcIds.stream().anyMatch(this::isLoadCancel),
                    callbackData -> {
                        // A null listener is allowed; progress goes out as a (total, current) pair
                        // widened to long.
                        if (null != iRoutesProgressListener) {
                            iRoutesProgressListener.accept(Pair.of((long) callbackData.total(), (long) callbackData.current()));
                        }
                    }
            );
        } else {
            routeManager.ensureRoutesLoaded(
                    startEndCordsToDownload,
                    false,
                    () -> rcIds.stream().anyMatch(this::isLoadCancel),
                    callbackData -> {
                        if (null != iRoutesProgressListener) {
                            iRoutesProgressListener.accept(Pair.of((long) callbackData.total(), (long) callbackData.current()));
                        }
                    }
            );
        }
        log.debug("Routes loaded for {}", experimentDataListStringCommaSeparated);
    }

    private boolean isLoadCancel(Long rcId) {
        // A missing entry, as for an experiment never approved or already cleared, reads as not
        // cancelled.
        Boolean cancel = cancelRegistry.get(rcId == null ? WITHOUT_RC_ID : rcId);
        return null != cancel && cancel;
    }

    private void approveLoad(IExperimentData experimentData) {
        if (experimentData == null) return;
        if (experimentData.getId() == null) {
            cancelRegistry.put(WITHOUT_RC_ID, false);
        } else {
            cancelRegistry.put(experimentData.getId(), false);
        }
    }

    /**
     * Runs after loading, so the registry does not keep an entry for every experiment ever loaded.
     */
    private void clearRegistry(IExperimentData experimentData) {
        if (experimentData == null) return;
        if (experimentData.getId() == null) {
            cancelRegistry.remove(WITHOUT_RC_ID);
        } else {
            cancelRegistry.remove(experimentData.getId());
        }
    }

    @Override
    public void cancelLoad(IExperimentData experimentData) {
        // Sets the flag even when no load is running; the next approveLoad for the same id resets
        // it to false.
        if (experimentData == null) return;
        log.debug("Loading routes was cancel for {}", experimentData);
        if (experimentData.getId() == null) {
            cancelRegistry.put(WITHOUT_RC_ID, true);
        } else {
            cancelRegistry.put(experimentData.getId(), true);
        }
    }
}
