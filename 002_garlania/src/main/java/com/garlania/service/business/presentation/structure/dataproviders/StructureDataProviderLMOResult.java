/*
 * Adapts a last mile optimization run to the structure view. Facility groups and connection keys
 * both come from the run's sourcing list through the inherited builders, so each view shows the
 * same sourcing records.
 */
package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.scenario.Scenario;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data provider for Last Mile Optimization result visualization.
 */
public class StructureDataProviderLMOResult
        extends StructureDataProvider<LastMileOptimizationRun> {

    /**
     * Keeps the run as the source that every overridden method reads.
     */
    public StructureDataProviderLMOResult(LastMileOptimizationRun source) {
        super(source);
    }

    @Override
    public boolean withVehiclesCombo() {
        return false;
    }

    /**
     * The scenario argument is not used here; groups are derived only from the sourcing list.
     */
    @Override
    protected Map<IFacilityGroup, Set<IFacilityData>> getFacilityGroups(Scenario scenario) {
        // Extract facility groups from SDS additional info
        List<SourceDestinationSourcing> sdsList = source.getSdsList();
        return buildFacilityGroupsFromSds(sdsList);
    }

    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap() {
        // Uses the same list as the group builder, so nodes and groups agree.
        List<SourceDestinationSourcing> sdsList = source.getSdsList();
        return computeFacilityToConnectedNodesKeysMap(sdsList);
    }

    @Override
    public Scenario getScenario() {
        // The run's own scenario is returned unchanged.
        return source.getScenario();
    }
}
