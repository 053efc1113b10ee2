/*
 * Shows a scenario's structure through connections that a network optimization connection
 * generator derives from the scenario and an online route provider. The route provider reaches
 * only the generator, not the superclass. The generator is built once and reused for the
 * connection keys and the distance map. The variant without filter info always throws.
 */
package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.gis.RouteManager;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;
import com.garlania.service.business.gis.connections.generation.scenario.ConnectionGeneratorScenarioNO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructureDataProviderNO extends StructureDataProviderScenario {

    /**
     * Shares the scenario given to the superclass, so its connections use that scenario's
     * facilities.
     */
    private final ConnectionGeneratorScenarioNO connectionGeneratorScenarioNO;

    public StructureDataProviderNO(
            Scenario scenario,
            ALXOnlineRouteProvider alxOnlineRouteProvider,
            RouteManager routeManager) {
        super(scenario, routeManager);
        this.connectionGeneratorScenarioNO =
                new ConnectionGeneratorScenarioNO(scenario, alxOnlineRouteProvider);
    }

    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMapIncludeFilterInfo() {

        List<Connection> connections =
                connectionGeneratorScenarioNO.getConnections(() -> false, null);
        HashMap<IFacilityData, NodeKey> map = new HashMap<>();
        for(Connection connection : connections) {
            // A non-BasicConnection result makes this cast throw ClassCastException.
            BasicConnection basicConnection = (BasicConnection) connection;
            ConnectionKey dummyKey = new ConnectionKey(
                    basicConnection.getFrom(), basicConnection.getTo(),
                    basicConnection.getProduct(), basicConnection.getVehicleType(),
                    basicConnection.getPeriod(), true, true,
                    true, true, true, false
            );
            // One key object is stored at both ends: for a connection A to B, B lists it as an up
            // key and A as a down key. A facility gets its NodeKey on first appearance and then
            // accumulates every later connection. A facility that appears in no connection has no
            // entry.
            map.computeIfAbsent(basicConnection.getTo(), o->new NodeKey()).addUpConnectionKey(dummyKey);
            map.computeIfAbsent(basicConnection.getFrom(), o->new NodeKey()).addDownConnectionKey(dummyKey);
        }
        return map;
    }

    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMapNotIncludeFilterInfo() {
        // Every call fails, so callers must use the filter-info variant.
        throw new UnsupportedOperationException("legacy structure data provider call");
    }

    @Override
    protected Map<Location, Set<Location>> distancesToPreload() {
        // Delegates to the generator, so preloaded locations match those it connects.
        return connectionGeneratorScenarioNO.requestDistanceMap();
    }

}
