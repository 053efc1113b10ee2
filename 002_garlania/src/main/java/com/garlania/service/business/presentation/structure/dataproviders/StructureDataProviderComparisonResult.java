package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.snapshot.FacilityGroupSnapshot;
import com.garlania.data.experiment.snapshot.NameIdSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.scenario.Scenario;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Shows the structure of one iteration of a comparison run. The iteration is fixed at construction
 * and picks which VariationResult supplies the SDS data.
 */
public class StructureDataProviderComparisonResult extends StructureDataProvider<ComparisonRun> {

    /**
     * Matched against VariationResult.getIndex(), not against a position in the results list.
     */
    private int iteration = 0;

    /**
     * Scenario taken from the iteration's SDS entries. It stays null when no result has this index
     * or no entry carries a scenario.
     */
    private Scenario scenarioInResult;

    public StructureDataProviderComparisonResult(ComparisonRun source, int iteration) {
        super(source);
        this.iteration = iteration;
        // Must run after the iteration is assigned, because it looks up the result by that index.
        this.init();
    }

    @Override
    public boolean withVehiclesCombo() {
        return false;
    }

    private void init(){
        VariationResult iterationResult = getIterationResult(iteration);
        if(iterationResult!=null){
            List<SourceDestinationSourcing> sdsList = iterationResult.getSdsList();
            // Takes the first non-null scenario in list order. Scenarios on later entries are
            // ignored.
            this.scenarioInResult = sdsList.stream()
                    .map(SourceDestinationSourcing::getScenario)
                    .filter(Objects::nonNull)
                    .distinct()
                    .findFirst()
                    .orElse(null);
        }
    }


    @Override
    protected Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap() {
        // Same lookup as getIterationResult. An unknown index gives an empty map rather than an
        // error.
        VariationResult iterationResult =
                source.getResults().stream().filter(o->o.getIndex()==this.iteration).findFirst().orElse(null);
        if (iterationResult==null)
            return new HashMap<>();
        List<SourceDestinationSourcing> sdsList = iterationResult.getSdsList();
        return computeFacilityToConnectedNodesKeysMap(sdsList);
    }

    @Override
    protected Map<IFacilityGroup, Set<IFacilityData>> getFacilityGroups(Scenario scenario) {
        // Extract facility groups from the SDS additional info for the specific iteration
        // Get the VariationResult for the current iteration
        VariationResult iterationResult = getIterationResult(iteration);

        // An unknown iteration index yields no groups.
        if (iterationResult == null) {
            return new HashMap<>();
        }

        // Get the SDS list from the specific iteration
        List<SourceDestinationSourcing> sdsList = iterationResult.getSdsList();
        return buildFacilityGroupsFromSds(sdsList);
    }

    /**
     * Retrieves the VariationResult for the specified iteration from the ComparisonRun.results list.
     *
     * @param iteration the iteration index
     * @return the VariationResult for that iteration, or null if not found
     */
    private VariationResult getIterationResult(int iteration) {
        // If several results share an index, the first one in the list wins.
        return source.getResults().stream()
                .filter(result -> result.getIndex() == iteration)
                .findFirst()
                .orElse(null);
    }

    /**
     * Falls back to the run's scenario when the iteration gave none.
     */
    @Override
    public Scenario getScenario() {
        // Prefer the scenario found in the iteration's SDS list, otherwise use the run's scenario
        return scenarioInResult!=null?
                scenarioInResult : source.getScenario();
    }

    /**
     * Override to extract facility groups from the SDS list; group IDs are taken from the
     * snapshots, or looked up by name in the iteration's scenario.
     */
    @Override
    protected Map<IFacilityGroup, Set<IFacilityData>> buildFacilityGroupsFromSds(List<SourceDestinationSourcing> sdsList) {
        if (sdsList == null || sdsList.isEmpty()) {
            return new HashMap<>();
        }

        // Uses the iteration's scenario, not the one passed to getFacilityGroups. When it is null,
        // group IDs can only come from the snapshots.
        Scenario scenario = this.scenarioInResult;

        // First, collect all facilities by group name
        Map<String, Map<String, IFacilityData>> groupFacilityMap = new HashMap<>();
        // Also collect group IDs from the snapshots
        Map<String, Long> groupNameToId = new HashMap<>();

        for (SourceDestinationSourcing sds : sdsList) {
            // This local variable hides the source field inside the loop.
            IFacilityData source = sds.getSourceWrapper();
            IFacilityData destination = sds.getDestinationWrapper();

            SdsAdditionalParameters additionalInfo = sds.getAdditionalInfo();
            // Entries without additional info add no group membership.
            if (additionalInfo == null) continue;

            // Process source facility groups
            if (source != null && source.getName() != null && additionalInfo.getSourceGroupItems() != null) {
                for (NameIdSnapshot sourceItem : additionalInfo.getSourceGroupItems()) {
                    if (sourceItem.getName() != null) {
                        // Within a group, facilities are keyed by name, and putIfAbsent keeps the
                        // first object seen. A facility that is a source in three entries is added
                        // once.
                        groupFacilityMap
                                .computeIfAbsent(sourceItem.getName(), k -> new HashMap<>())
                                .putIfAbsent(source.getName(), source);

                        // Store the ID from the snapshot
                        if (sourceItem.getId() != null) {
                            // The first non-null ID seen for a group name wins. Later, different
                            // IDs for that name are ignored.
                            groupNameToId.putIfAbsent(sourceItem.getName(), sourceItem.getId());
                        }
                    }
                }
            }

            // Process destination facility groups
            if (destination != null && destination.getName() != null && additionalInfo.getDestinationGroupItems() != null) {
                // Source and destination groups share one map, so a name used on both sides
                // becomes a single group.
                for (NameIdSnapshot destItem : additionalInfo.getDestinationGroupItems()) {
                    if (destItem.getName() != null) {
                        groupFacilityMap
                                .computeIfAbsent(destItem.getName(), k -> new HashMap<>())
                                .putIfAbsent(destination.getName(), destination);

                        // Store the ID from the snapshot
                        if (destItem.getId() != null) {
                            groupNameToId.putIfAbsent(destItem.getName(), destItem.getId());
                        }
                    }
                }
            }
        }

        // Now create the group snapshots
        Map<IFacilityGroup, Set<IFacilityData>> result = new HashMap<>();
        for (Map.Entry<String, Map<String, IFacilityData>> entry : groupFacilityMap.entrySet()) {
            // The same set instance goes into the snapshot and becomes the map value.
            Set<IFacilityData> facilities = new HashSet<>(entry.getValue().values());

            FacilityGroupSnapshot groupSnapshot = new FacilityGroupSnapshot(entry.getKey(), facilities, scenario);

            // An ID from the snapshot takes precedence
            Long idFromSnapshot = groupNameToId.get(entry.getKey());
            if (idFromSnapshot != null) {
                groupSnapshot.setId(idFromSnapshot);
            } else {
                // Otherwise take the ID of the scenario's group with the same name
                if(scenario!=null)
                    scenario.getFacilityGroups().stream()
                        .filter(group -> entry.getKey().equals(group.getName()))
                        .findFirst()
                        .ifPresent(group -> groupSnapshot.setId(group.getId()));
            }

            result.put(groupSnapshot, facilities);
        }

        return result;
    }
}
