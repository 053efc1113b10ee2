package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.scenario.Scenario;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data provider for Cost to Serve result visualization.
 */
public class StructureDataProviderCTSResult
        extends StructureDataProvider<CostToServeResult> {

    public StructureDataProviderCTSResult(CostToServeResult source) {
        super(source);
    }

    /**
     * Groups come only from the result's SDS list; the scenario argument is not used.
     */
    @Override
    protected Map<IFacilityGroup, Set<IFacilityData>> getFacilityGroups(Scenario scenario) {
        // Extract facility groups from SDS additional info (from the result SDS list)
        List<SourceDestinationSourcing> sdsList = source.getSdsList();
        return buildFacilityGroupsFromSds(sdsList);
    }

    /**
     * Connections come from the same SDS list as the groups, so the structure shows only sourcings
     * in this result.
     */
    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap() {
        List<SourceDestinationSourcing> sdsList = source.getSdsList();
        return computeFacilityToConnectedNodesKeysMap(sdsList);
    }

    /**
     * The scenario is read through the experiment data, so a result without experiment data throws
     * here.
     */
    @Override
    public Scenario getScenario() {
        // CTS result has scenario in experimentData
        return source.getExperimentData().getScenario();
    }
}
