/*
 * Placeholder structure provider that produces nothing: no scenario, no connection map and empty,
 * unmodifiable label lists, while generateData does no work. The Scenario passed in is only handed
 * to the superclass.
 */
package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.project.PresentationFilter;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.presentation.structure.StructureConnectionLabel;
import com.garlania.service.business.presentation.structure.StructureFacilityLabel;

import java.util.List;
import java.util.Map;

public class StubDataProvider extends StructureDataProvider<Scenario> {

    public StubDataProvider(Scenario source) {
        super(source);
    }

    @Override
    public Scenario getScenario() {
        return null;
    }

    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap() {
        // Returns null, not an empty map.
        return null;
    }

    @Override
    public List<StructureConnectionLabel> getConnectionLabels() {
        return List.of();
    }

    @Override
    public List<StructureFacilityLabel> getFacilityLabels() {
        return List.of();
    }

    /**
     * The body is empty, so the filter and merge flag are ignored and the label lists above stay
     * empty.
     */
    @Override
    public void generateData(PresentationFilter presentationFilter, boolean mergeSameNodeLevels) {
    }
}
