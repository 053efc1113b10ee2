/*
 * Shared base for the scenario connection generators: it keeps the scenario and route provider
 * given at construction and offers a facility filter.
 */
package com.garlania.service.business.gis.connections.generation.scenario;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class AConnectionGeneratorScenario implements IConnectionGeneratorScenario {

    protected final Scenario scenario;
    protected final ALXOnlineRouteProvider alxOnlineRouteProvider;

    @NotNull
    protected <T extends IFacilityData> List<T> filter(List<T> facilities) {
        // Keeps facilities that are not excluded and have a location; toList returns a new
        // unmodifiable list, so an empty input gives an empty list.
        return facilities.stream().filter(s -> !s.isExcluded()
                && s.getLocation() != null).toList();
    }
}
