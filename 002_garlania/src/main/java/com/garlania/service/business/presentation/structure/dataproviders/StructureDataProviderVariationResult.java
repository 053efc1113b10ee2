/*
 * Supplies the structure view with facility connections and groups taken from one iteration of a
 * variation run. The iteration index is fixed at construction. The connection map and the facility
 * groups each look up the run result whose index matches it and pass that result's sourcing list
 * to inherited builders. When no result matches, they return an empty map. The scenario comes from
 * the run itself, and the vehicles combo is switched off.
 */
package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.scenario.Scenario;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructureDataProviderVariationResult extends StructureDataProvider<VariationRun> {

    /**
     * Always overwritten by the constructor, then matched against each result's getIndex().
     */
    private int iteration = 0;

    public StructureDataProviderVariationResult(VariationRun variationRun, int iteration)
    {
        super(variationRun);
        this.iteration = iteration;
    }

    @Override
    public boolean withVehiclesCombo() {
        return false;
    }

    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap() {

        VariationResult result = getIterationResult(iteration);

        if(result == null)
        {
            return new HashMap<>();
        }

        List<SourceDestinationSourcing> list = result.getSdsList();

        Map<IFacilityData, NodeKey> nodesKeysMap = computeFacilityToConnectedNodesKeysMap(list);

        return nodesKeysMap;
    }

    @Override
    public Scenario getScenario() {
        return source.getScenario();
    }

    @Override
    protected Map<IFacilityGroup, Set<IFacilityData>> getFacilityGroups(Scenario scenario)
    {
        VariationResult result = getIterationResult(iteration);

        if(result == null)
        {
            return new HashMap<>();
        }

        List<SourceDestinationSourcing> list = result.getSdsList();

        return buildFacilityGroupsFromSds(list);
    }

    private VariationResult getIterationResult(int iterationIndex)
    {
        // Linear search of the run's results for the first whose index equals iterationIndex, cast
        // to VariationResult. It returns null when none match, and both callers turn that into an
        // empty map.
        return (VariationResult) source.getResults().stream().filter(t -> t.getIndex() == iterationIndex).findFirst().orElse(null);
    }
}
