/*
 * Connection generator contract for scenarios, adding a distance-map request whose default returns
 * a new empty map on every call.
 */
package com.garlania.service.business.gis.connections.generation.scenario;

import com.garlania.data.basic.location.Location;
import com.garlania.service.business.gis.connections.generation.IConnectionGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface IConnectionGeneratorScenario extends IConnectionGenerator {

    default Map<Location, Set<Location>> requestDistanceMap() {
        return new HashMap<>();
    }

}
