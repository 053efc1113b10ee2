/*
 * Builds the facility connection map for a scenario-backed structure view, after first preloading
 * route distances. createFacilityToConnectedNodesKeysMap gathers each origin–destination pair
 * named by the subclass's distancesToPreload and asks the route manager to load them. It then
 * delegates to the subclass's filter-aware builder. addConnections is the shared helper subclasses
 * can use to link sources to destinations.
 */
package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.gis.RouteManager;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class StructureDataProviderScenario extends StructureDataProvider<Scenario> {

    private final RouteManager routeManager;

    public StructureDataProviderScenario(Scenario scenario, RouteManager routeManager)
    {
        super(scenario);
        this.routeManager = routeManager;
    }

    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap() {

        // Each origin key is paired with each of its destinations as origin longitude, origin
        // latitude, destination longitude, destination latitude, and the results are collected
        // into a Set.
        Set<QuantizedCoordinates> distances = distancesToPreload().entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(destination -> new QuantizedCoordinates(entry.getKey().getLongitude(), entry.getKey().getLatitude(),
                                destination.getLongitude(), destination.getLatitude())))
                .collect(Collectors.toSet());

        // The cancel check always answers false and the result callback does nothing, so the call
        // matters here only for what it loads before the map is built.
        routeManager.ensureDistancesLoaded(distances, () -> false, results -> {});

        return createFacilityToConnectedNodesKeysMapIncludeFilterInfo();
    }

    protected abstract Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMapIncludeFilterInfo();

    protected abstract Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMapNotIncludeFilterInfo();

    protected abstract Map<Location, Set<Location>> distancesToPreload();

    /**
     * Links every source to every destination. Each destination's NodeKey gets an up connection
     * per source, and each source's NodeKey gets a down connection per destination; a NodeKey is
     * created only the first time a facility is seen. Example: 2 distinct sources and 3
     * destinations give 6 pairs and 5 map entries. With no sources, destinations still get entries
     * without connections, and with no destinations nothing is added.
     */
    protected static void addConnections(Map<IFacilityData, NodeKey> map, List<ISourceData> sources, List<IDestinationData> destinations)
    {
        for(var destination: destinations)
        {
            NodeKey destinationNodeKey = map.computeIfAbsent(destination, t -> new NodeKey());
            for(var source: sources)
            {
                destinationNodeKey.addUpConnection(source);
                map.computeIfAbsent(source, t -> new NodeKey()).addDownConnection(destination);
            }
        }
    }

    @Override
    public Scenario getScenario() {
        return source;
    }
}
