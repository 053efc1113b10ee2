/*
 * Builds a read-only structure diagram of a scenario's facility network and caches it in
 * structureState. Subclasses supply a map from each facility to a NodeKey of its upstream and
 * downstream facilities, often through computeFacilityToConnectedNodesKeysMap.
 * generateDataInternal merges facilities whose connection sets match into one Node, links Nodes
 * with Connections that carry ConnectionKeys, and adds separate nodes for visible facilities that
 * have no links. createAndLayoutGraph then places the nodes with a JGraphX hierarchical layout,
 * and createLabels turns nodes and connections into labels. structureState and commonManager must
 * be set before a rebuild, because both are dereferenced without null checks.
 */
package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.snapshot.FacilityGroupSnapshot;
import com.garlania.data.experiment.snapshot.NameIdSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.project.StructureState;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.Connection;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.scenario.structure.Node;
import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.presentation.ADataProvider;
import com.garlania.service.business.presentation.gis.dataproviders.DataProviderUtil;
import com.garlania.service.business.presentation.structure.StructureConnectionLabel;
import com.garlania.service.business.presentation.structure.StructureFacilityLabel;
import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.view.mxGraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jgrapht.ListenableGraph;
import org.jgrapht.ext.JGraphXAdapter;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.ListenableDirectedGraph;

@Slf4j
public abstract class StructureDataProvider<T extends IPresentationDataSource> extends ADataProvider<T, StructureFacilityLabel, StructureConnectionLabel> {
    /**
     * Holds the cached nodes, connections and rebuild flags between calls. generateDataImpl reads
     * it first, so it must be set before any generation.
     */
    protected StructureState structureState;

    /**
     * Used only by createAndLayoutGraph, to write each node's computed x and y. It must be set
     * before any call that rebuilds the structure.
     */
    private CommonManager commonManager;

    @Getter
    private ALXOnlineRouteProvider alxOnlineRouteProvider;

    @Getter
    private PersistableManager persistableManager;

    public StructureDataProvider(T source) {
        super(source);
    }

    public void setStructureState(StructureState structureState) {
        this.structureState = structureState;
    }

    public void setCommonManager(CommonManager commonManager) {
        this.commonManager = commonManager;
    }

    public void setAlxOnlineRouteProvider(ALXOnlineRouteProvider alxOnlineRouteProvider) {
        this.alxOnlineRouteProvider = alxOnlineRouteProvider;
    }

    public void setPersistableManager(PersistableManager persistableManager) {
        this.persistableManager = persistableManager;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Rebuilds nodes and connections only when needed, but recreates labels on every call.
     * Exceptions are logged at debug level and swallowed. Because the changed flag is cleared only
     * after a successful layout, a failed build is retried on the next call.
     */
    @Override
    public void generateDataImpl() {
        // A rebuild also runs when the previous build was filtered (the stored flag). That way a
        // filtered structure is replaced once a later request no longer asks for filter info.
        if (structureState.isStructureChanged() || includeFilterInfo || structureState.isIncludeFilterInfo()) {
            try {
                // Records whether this build is filtered, so the next call can apply the rule
                // above.
                structureState.setIncludeFilterInfo(includeFilterInfo);

                // Nodes and connections are cleared before generation, because
                // generateDataInternal only adds to these collections.
                structureState.getStructureNodes().clear();
                structureState.getStructureConnections().clear();

                // Modifications are applied before the scenario is read. The finally block reverts
                // them even if generation or layout throws, so the scenario is not left modified.
                getScenario().applyModifications();
                getScenario().initUnitConverter();

                generateDataInternal();

                createAndLayoutGraph();

                structureState.setStructureChanged(false);
            } catch (Exception e) {
                log.debug("Exception", e);
            } finally {
                try {
                    getScenario().revertModifications();
                } catch (Exception e) {
                    log.debug("Exception", e);
                }
            }
        }

        // Labels are built from whatever structureState currently holds, whether or not a rebuild
        // happened in this call.
        createLabels();
    }

    /**
     * Narrows a kept facility's connections to the periods, products and vehicle types in the
     * filter. It is reached only through the non-null filter branch below, so filter is not
     * checked here.
     */
    private void filterNodeKeyConnections(IFacilityData facilityData, NodeKey nodeKey) {
        nodeKey.filterConnectionsByPeriodNames(filter.getPeriodNames());
        nodeKey.filterConnectionsByProductNames(filter.getProductNames());
        nodeKey.filterConnectionsByVehicleTypeNames(filter.getVehicleTypeNames());
    }

    /**
     * Keeps only facilities that DataProviderUtil reports as visible, and narrows the connections
     * of those that remain. With a null filter the input map is returned unchanged.
     */
    private Map<IFacilityData, NodeKey> filterStructureNodesAndConnections(Map<IFacilityData, NodeKey> facilityToConnectedNodeKeys) {
        if (filter != null) {
            Map<IFacilityData, NodeKey> result = facilityToConnectedNodeKeys.entrySet()
                    .stream()
                    .filter(entry -> {
                        if (DataProviderUtil.isVisibleFacility(entry.getKey(), filter)) {
                            return true;
                        } else {
                            // While the stream runs, each rejected facility is also removed from
                            // the connection sets of every NodeKey in the source map. This leaves
                            // no surviving node pointing at a hidden facility.
                            facilityToConnectedNodeKeys.values().forEach(value -> value.removeFacilityFromConnections(entry.getKey()));
                            return false;
                        }
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            result.forEach(this::filterNodeKeyConnections);
            return result;
        } else {
            return facilityToConnectedNodeKeys;
        }
    }

    /**
     * Turns the facility-to-NodeKey map into Nodes and Connections in four passes. First it groups
     * facilities with equal connection sets. Then it creates one Node per group, links the groups,
     * and finally adds nodes for facilities that were left out.
     */
    private void generateDataInternal() {
        // Create facility to connected facility items data structure
        Scenario scenario = getScenario();

        Set<Node> newNodes = new HashSet<>();

        // Create temp data for FacilityToNodeKeys
        Map<IFacilityData, NodeKey> facilityToConnectedNodeKeys;
        facilityToConnectedNodeKeys = createFacilityToConnectedNodesKeysMap();

        // Visibility filtering of connected facilities happens only for filtered requests.
        // createOutlawsNodes below applies the filter in every case.
        if (includeFilterInfo) {
            facilityToConnectedNodeKeys = filterStructureNodesAndConnections(facilityToConnectedNodeKeys);
        }

        // Prepare reverse node keys
        Map<NodeKey, Set<IFacilityData>> reverseMap = new HashMap<>();
        // Groups facilities whose up and down connection sets match by facility id. Each group's
        // key is the NodeKey of the first facility that formed it. Example: A has up {S1,S2} and B
        // has up {S2,S1}, both with empty down sets, so they share one group. Every facility with
        // no connections at all also falls into a single group. The scan over existing keys is
        // linear, so the whole step is quadratic in the number of facilities.
        for (Map.Entry<IFacilityData, NodeKey> entry : facilityToConnectedNodeKeys.entrySet()) {
            NodeKey nodeKey = entry.getValue();
            NodeKey matchingNodeKey = nodeKey;

            // Attempt to find an existing NodeKey with the same connections
            boolean exists = false;
            for (NodeKey pNodeKey : reverseMap.keySet()) {
                Set<IFacilityData> pNodeKeyUpConnections = pNodeKey.getUpConnections();
                Set<IFacilityData> pNodeKeyDownConnections = pNodeKey.getDownConnections();

                Set<Long> pUpConnections = pNodeKeyUpConnections.stream().map(c -> c.getId()).collect(Collectors.toSet());
                Set<Long> pDownConnections = pNodeKeyDownConnections.stream().map(c -> c.getId()).collect(Collectors.toSet());

                // Compare with the current NodeKey
                Set<IFacilityData> nodeKeyUpConnections = nodeKey.getUpConnections();
                Set<IFacilityData> nodeKeyDownConnections = nodeKey.getDownConnections();

                Set<Long> upConnections = nodeKeyUpConnections.stream().map(o -> o.getId()).collect(Collectors.toSet());
                Set<Long> downConnections = nodeKeyDownConnections.stream().map(o -> o.getId()).collect(Collectors.toSet());

                // The sizes are compared on the facility sets and containment is checked on the id
                // sets. Equal sizes plus one-way containment of ids counts as a match.
                if (
                        pNodeKeyUpConnections.size() == nodeKeyUpConnections.size() &&
                        pNodeKeyDownConnections.size() == nodeKeyDownConnections.size() &&
                        pUpConnections.containsAll(upConnections) &&
                        pDownConnections.containsAll(downConnections)
                ) {
                    exists = true;
                    matchingNodeKey = pNodeKey;
                    break;
                }
            }

            // If no such NodeKey exists, create and process a new one
            if (!exists) {
                // A new group starts with this facility. Adding it again below does nothing,
                // because the set ignores duplicates.
                reverseMap.put(nodeKey, new HashSet<>());
                Set<IFacilityData> simpleNodes = reverseMap.get(nodeKey);
                simpleNodes.add(entry.getKey());
            }

            // Add the IFacilityData to the correct NodeKey
            Set<IFacilityData> simpleNodes = reverseMap.get(matchingNodeKey);
            simpleNodes.add(entry.getKey());
        }

        // Prepare facility groups - it is useful for grouping same facility nodes
        Map<IFacilityGroup, Set<IFacilityData>> facilityGroups = getFacilityGroups(scenario);

        // Create node to facility data map
        HashMap<IFacilityData, Node> facilityToNodesMap = new HashMap<>();
        // Every group holds at least one facility and each facility belongs to exactly one group,
        // so the first element is enough to find or create the group's Node.
        for (Map.Entry<NodeKey, Set<IFacilityData>> entry : reverseMap.entrySet()) {
            // The set is copied because fillNode removes grouped facilities from the set it
            // receives. The copy keeps reverseMap complete for the connection pass below.
            Set<IFacilityData> facilities = new HashSet<>(entry.getValue());

            // Check if the node is already created for the facility data
            Node node = facilityToNodesMap.get(facilities.iterator().next());
            if (node == null) {
                // Create node for current entry and fill groups and facilities for node
                node = new Node();
                // Map facility and node
                for (IFacilityData fd : facilities) {
                    // Every facility is mapped to its Node before fillNode runs, so facilities
                    // later folded into a group are still found when connections are built.
                    facilityToNodesMap.put(fd, node);
                }
                newNodes.add(node);
                fillNode(facilityGroups, facilities, node);
            }
        }

        // Create connections between nodes
        Map<Connection, Connection> newConnections = new HashMap<>();
        // Links each group's Node to the nodes of its upstream and downstream facilities.
        // Facilities are resolved by id, because connection sets may hold instances other than the
        // map keys.
        for (Map.Entry<NodeKey, Set<IFacilityData>> entry : reverseMap.entrySet())  {
            // Grab first facility data from the collection which represents current node
            Node node = facilityToNodesMap.get(entry.getValue().iterator().next());

            NodeKey nodeKey = entry.getKey();

            Set<IFacilityData> upConnections = new HashSet<>(nodeKey.getUpConnections());
            while (!upConnections.isEmpty()) {
                // Handles one upstream node per iteration. The chosen facility leads to its Node.
                // Every remaining upstream facility in that Node contributes its ConnectionKeys
                // and is then removed. Example: up {S1,S2}, with both in node N, adds the keys for
                // both to Connection(N, this node) and empties the set in one pass.
                IFacilityData sourceNext = upConnections.iterator().next();
                // Look up the mapped facility by id
                IFacilityData source = getFacilityDataById(facilityToNodesMap, sourceNext.getId());
                Node upNode = facilityToNodesMap.get(source);
                if (upNode != null) {
                    Connection c = new Connection(upNode, node);
                    // computeIfAbsent with identity stores the new Connection only if no equal one
                    // exists, and otherwise returns the stored one. So the up pass of one node and
                    // the down pass of its neighbour add keys to the same Connection object
                    // whenever Connection treats them as equal.
                    c = newConnections.computeIfAbsent(c, Function.identity());
                    Set<IFacilityData> intersection = new HashSet<>(upConnections);
                    intersection = intersection.stream()
                            .filter(sd -> upNode.getFlatFacilities().stream().anyMatch(ff -> sd.getId().equals(ff.getId())))
                            .collect(Collectors.toSet());
                    c.addConnectionKeys(nodeKey.getUpConnectionKeys(intersection));
                    // Exclude current node from updated reduced connection
                    upConnections.removeIf(f -> upNode.getFlatFacilities().stream().anyMatch(fg -> fg.getId().equals(f.getId())));
                } else {
                    // A facility without a Node, for example one dropped by the filter, is simply
                    // skipped.
                    upConnections.remove(sourceNext);
                }
            }

            Set<IFacilityData> downConnections = new HashSet<>(nodeKey.getDownConnections());
            // Mirrors the upstream loop for downstream facilities, with this node as the source of
            // the Connection.
            while (!downConnections.isEmpty()) {
                IFacilityData destNext = downConnections.iterator().next();
                // Look up the mapped facility by id
                IFacilityData dest = getFacilityDataById(facilityToNodesMap, destNext.getId());
                Node downNode = facilityToNodesMap.get(dest);
                if (downNode != null) {
                    Connection c = new Connection(node, downNode);
                    c = newConnections.computeIfAbsent(c, Function.identity());
                    Set<IFacilityData> intersection = new HashSet<>(downConnections);
                    intersection = intersection.stream()
                            .filter(sd -> downNode.getFlatFacilities().stream().anyMatch(ff -> sd.getId().equals(ff.getId())))
                            .collect(Collectors.toSet());
                    c.addConnectionKeys(nodeKey.getDownConnectionKeys(intersection));
                    // Exclude current node from updated reduced connection
                    downConnections.removeIf(f -> downNode.getFlatFacilities().stream().anyMatch(fg -> fg.getId().equals(f.getId())));
                } else {
                    downConnections.remove(destNext);
                }
            }
        }

        // Create nodes for facilities that do not belong to any connection
        // These nodes should not be connected and added manually to newNodes collection
        createOutlawsNodes(scenario, newNodes, facilityGroups, facilityToNodesMap, filter);

        // The nodes and connections are added to collections that generateDataImpl cleared just
        // before this call.
        for (Node node : newNodes) {
            structureState.getStructureNodes().add(node);
        }
        for (Connection c : newConnections.values()) {
           structureState.getStructureConnections().add(c);
        }
    }

    /**
     * Linear search by id. It returns null when no key has that id, and HashMap.get(null) then
     * also gives null, which the callers treat as "no node".
     */
    private IFacilityData getFacilityDataById(Map<IFacilityData, Node> map, long id) {
        return map.keySet().stream().filter(fd -> fd.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Create temp data for FacilityToNodeKeys
     */
    protected abstract Map<IFacilityData, NodeKey> createFacilityToConnectedNodesKeysMap();

    /**
     * Puts visible facilities that have no node into one of four buckets: customers, DC sites,
     * other sites and any other facility type. Each non-empty bucket becomes a single node.
     * Membership is tested by id rather than by object, so another instance of an already mapped
     * facility is not counted again.
     */
    private static void createOutlawsNodes(
            Scenario scenario,
            Set<Node> nodes,
            Map<IFacilityGroup, Set<IFacilityData>> facilityGroups,
            HashMap<IFacilityData, Node> facilityToNodesMap,
            ApiFilterRequest filter
    ) {
        // Create list of hash sets which hold outlaws facilities by types inc cust, dc's, other sites, other facilities
        List<Set<IFacilityData>> outlawsList = new ArrayList<>();
        // The bucket indexes are fixed: 0 for customers, 1 for DC sites, 2 for other sites and 3
        // for the rest. The loop below relies on exactly four buckets.
        IntStream.range(0, 4).forEach(i -> outlawsList.add(new HashSet<>()));

        // Fill each list with corresponding outlaw facilities
        for (FacilityData fd : scenario.getPersistablesInclParentFilterExcluded(FacilityData.class)) {
            if (DataProviderUtil.isVisibleFacility(fd, filter)) {
                if (facilityToNodesMap.keySet().stream().noneMatch(f -> f.getId().equals(fd.getId()))) {
                    if (fd instanceof CustomerData) {
                        outlawsList.get(0).add(fd);
                    } else if (fd instanceof SiteData) {
                        SiteData site = (SiteData) fd;
                        if (site.getFacilityType() == FacilityType.DC) {
                            outlawsList.get(1).add(fd);
                        } else {
                            outlawsList.get(2).add(fd);
                        }
                    } else {
                        outlawsList.get(3).add(fd);
                    }
                }
            }
        }

        // Create nodes for each facility type
        for (int i = 0; i < 4; i++) {
            Set<IFacilityData> outlawsSameType = outlawsList.get(i);
            if (!outlawsSameType.isEmpty()) {
                Node outlawsNode = new Node();

                nodes.add(outlawsNode);
                fillNode(facilityGroups, outlawsSameType, outlawsNode);
            }
        }

    }

    /**
     * First adds each group that is fully covered by the facilities, then adds the remaining
     * facilities one by one. Example: facilities {A,B,C} and group G={A,B} give a node holding G
     * and C. The passed set is changed, because grouped facilities are removed from it.
     */
    private static void fillNode(Map<IFacilityGroup, Set<IFacilityData>> facilityGroups, Set<IFacilityData> facilities, Node node) {
        findGroupsForNode(facilityGroups, facilities, node);
        // add remaining facilities to the node
        for (IFacilityData facilityData : facilities) {
            node.addFacility(facilityData);
        }
    }

    /**
     * Gets FacilityGroups and their facilities from Scenario.
     *
     * @param scenario scenario
     * @return map groups with their facilities
     */
    protected Map<IFacilityGroup, Set<IFacilityData>> getFacilityGroups(Scenario scenario) {
        Map<IFacilityGroup, Set<IFacilityData>> facilityGroups = getScenarioGroups(scenario);
        return facilityGroups;
    }

    /**
     * Builds FacilityGroups from SourceDestinationSourcing items by grouping source and destination facilities
     * according to the group names specified in SdsAdditionalParameters
     *
     * @param sdsList list of SourceDestinationSourcing items
     * @return map of FacilityGroup to its facilities
     */
    protected Map<IFacilityGroup, Set<IFacilityData>> buildFacilityGroupsFromSds(List<SourceDestinationSourcing> sdsList) {
        if (sdsList == null || sdsList.isEmpty()) {
            return new HashMap<>();
        }

        Scenario scenario = getScenario();

        Map<String, Map<String, IFacilityData>> groupFacilityMap = new HashMap<>();
        Map<String, Long> groupNameToId = new HashMap<>();

        for (SourceDestinationSourcing sds : sdsList) {
            IFacilityData sourceWrapper = sds.getSourceWrapper();
            IFacilityData destinationWrapper = sds.getDestinationWrapper();

            SdsAdditionalParameters additionalInfo = sds.getAdditionalInfo();

            if (additionalInfo == null) {
                continue;
            }

            // Collect facilities to source groups
            if (sourceWrapper != null && sourceWrapper.getName() != null
                    && additionalInfo.getSourceGroupItems() != null) {

                for (NameIdSnapshot item : additionalInfo.getSourceGroupItems()) {
                    if (item.getName() != null) {
                        // Within one group, facilities are deduplicated by name with the first one
                        // seen kept. Two different facilities that share a name become a single
                        // member.
                        groupFacilityMap
                                .computeIfAbsent(item.getName(), k -> new HashMap<>())
                                .putIfAbsent(sourceWrapper.getName(), sourceWrapper);
                        if (item.getId() != null) {
                            // The first non-null id seen for a group name is kept, and later ids
                            // for the same name are ignored.
                            groupNameToId.putIfAbsent(item.getName(), item.getId());
                        }
                    }
                }
            }

            // Collect facilities to destination groups
            if (destinationWrapper != null && destinationWrapper.getName() != null
                    && additionalInfo.getDestinationGroupItems() != null) {

                for (NameIdSnapshot item : additionalInfo.getDestinationGroupItems()) {
                    if (item.getName() != null) {
                        groupFacilityMap
                                .computeIfAbsent(item.getName(), k -> new HashMap<>())
                                .putIfAbsent(destinationWrapper.getName(), destinationWrapper);
                        if (item.getId() != null) {
                            groupNameToId.putIfAbsent(item.getName(), item.getId());
                        }
                    }
                }
            }
        }

        Map<IFacilityGroup, Set<IFacilityData>> result = new HashMap<>();

        for (Map.Entry<String, Map<String, IFacilityData>> entry : groupFacilityMap.entrySet()) {
            Set<IFacilityData> facilities = new HashSet<>(entry.getValue().values());
            FacilityGroupSnapshot snapshot = new FacilityGroupSnapshot(entry.getKey(), facilities, scenario);

            // Try to find actual group id
            Long idFromSnapshot = groupNameToId.get(entry.getKey());
            // If no item carried an id, the first scenario group with the same name supplies it.
            // With no such group, the snapshot keeps whatever id it was constructed with.
            if (idFromSnapshot != null) {
                snapshot.setId(idFromSnapshot);
            } else {
                // Match by name
                scenario.getFacilityGroups().stream()
                        .filter(g -> entry.getKey().equals(g.getName()))
                        .findFirst()
                        .ifPresent(g -> snapshot.setId(g.getId()));
            }
            result.put(snapshot, facilities);
        }

        return result;
    }

    /**
     * Returns groups that already exist in Scenario along with the all customers and all sites groups of Scenario
     *
     * @param scenario scenario
     * @return map groups with their facilities
     */
    private static Map<IFacilityGroup, Set<IFacilityData>> getScenarioGroups(Scenario scenario) {
        Map<IFacilityGroup, Set<IFacilityData>> facilityGroups = new HashMap<>();
        for (FacilityGroup group : scenario.getPersistablesInclParentFilterExcluded(FacilityGroup.class)) {
            Set<IFacilityData> facilities = new HashSet<>();
            facilities.addAll(group.getFlatDestinations());
            facilities.addAll(group.getFlatSources());
            if (!facilities.isEmpty()) {
                facilityGroups.put(group, facilities);
            }
        }
        if (!scenario.getAllCustomersGroup().getFlatDestinations().isEmpty()) {
            facilityGroups.put(scenario.getAllCustomersGroup(), new HashSet<>(scenario.getAllCustomersGroup().getFlatDestinations()));
        }
        if (!scenario.getAllSitesGroup().getFlatSources().isEmpty()) {
            facilityGroups.put(scenario.getAllSitesGroup(), new HashSet<>(scenario.getAllSitesGroup().getFlatSources()));
        }

        return facilityGroups;
    }

    /**
     * Adds to the node every group whose members all appear among the facilities, compared by id.
     * Overlapping groups can all be added, and a facility may be covered by more than one group.
     * Snapshot groups with exactly one member are never added, so those facilities stay
     * individual.
     */
    private static void findGroupsForNode(
            Map<IFacilityGroup, Set<IFacilityData>> facilityGroups,
            Set<IFacilityData> facilities,
            Node node) {
        Set<IFacilityData> facilitiesInGroups = new HashSet<>();
        // Add each group whose facilities are all contained in the node's facilities
        for (Map.Entry<IFacilityGroup, Set<IFacilityData>> entry : facilityGroups.entrySet()) {
            // Skip snapshot groups with a single facility
            if (entry.getKey() instanceof FacilityGroupSnapshot) {
                if (containsAllById(facilities, entry.getValue()) && entry.getValue().size() != 1) {
                    node.addFacility(entry.getKey());
                    facilitiesInGroups.addAll(entry.getValue());
                }
            } else {
                if (containsAllById(facilities, entry.getValue())) {
                    node.addFacility(entry.getKey());
                    facilitiesInGroups.addAll(entry.getValue());
                }
            }
        }

        // Remove facilities which belong to groups from the node
        facilities.removeIf(f->facilitiesInGroups.stream().anyMatch(fig->fig.getId().equals(f.getId())));
    }

    /**
     * Returns true when every group member's id appears in facilities. An empty group gives true,
     * because allMatch on an empty stream is true. Cost is the product of the two set sizes.
     */
    private static boolean containsAllById(Set<IFacilityData> facilities, Set<IFacilityData> facilitiesInGroups) {
        return facilitiesInGroups.stream()
                .allMatch(fig -> facilities.stream().anyMatch(fd -> fd.getId().equals(fig.getId())));
    }

    /**
     * Renames each node to a numeric vertex id, builds a directed JGraphT graph, runs the JGraphX
     * hierarchical layout and copies the rounded coordinates back onto the nodes. The node name is
     * overwritten on the Node itself, so the sequential ids remain after the layout.
     */
    private void createAndLayoutGraph() {
        // create a JGraphT graph
        ListenableGraph<String, DefaultEdge> g =
                new ListenableDirectedGraph<>( DefaultEdge.class );


        // create a visualization using JGraph, via an adapter
        JGraphXAdapter<String, DefaultEdge> jgxAdapter = new JGraphXAdapter<>(g);

        Map<String, Node> nodesByNames = new HashMap<>();

        int index = 10;
        List<Node> sortedNodes = new ArrayList<>(structureState.getStructureNodes());
        // Sorting by composite name makes the numbering and the order of vertices given to the
        // layout repeatable between runs. Example: three nodes become "10", "11" and "12" in name
        // order.
        sortedNodes.sort(Comparator.comparing(Node::compositeName));
        for (Node n : sortedNodes) {
            String indString = String.valueOf(index);
            n.setName(indString);
            g.addVertex(indString);
            nodesByNames.put(indString, n);
            index++;
        }

        List<Connection> sortedConnections = new ArrayList<>(structureState.getStructureConnections());
        // Connections are ordered by the target name followed by the source name, in descending
        // order because c2 is compared with c1. This fixes the order of edges given to the layout.
        sortedConnections.sort((c1, c2) -> {
            String c1compName = c1.getTo().compositeName() + c1.getFrom().compositeName();
            String c2compName = c2.getTo().compositeName() + c2.getFrom().compositeName();
            return c2compName.compareTo(c1compName);
        });

        for (Connection c: sortedConnections) {
            g.addEdge(c.getFrom().getName(), c.getTo().getName());
            g.addEdge(c.getFrom().getName(), c.getTo().getName());
        }

        mxHierarchicalLayout layout = new mxHierarchicalLayout(jgxAdapter);
        layout.setOrientation(7);
        layout.execute(jgxAdapter.getDefaultParent());
        mxGraph graph = layout.getGraph();

        // Each layout cell's value is the vertex id string, which leads back to its Node.
        Object[] cells = graph.getChildVertices(graph.getDefaultParent());

        for (Object cell : cells) {
            Node n = nodesByNames.get(((mxCell) cell).getValue());
            // Layout coordinates are rounded up and shifted by 2500 on both axes. Example: a
            // layout x of 120.3 is stored as 121 + 2500 = 2621.
            int x = (int) Math.ceil(layout.getGraph().getView().getState(cell).getX()) + 2500;
            int y = (int) Math.ceil(layout.getGraph().getView().getState(cell).getY()) + 2500;
            commonManager.setNotUndoable(n, "x", x);
            commonManager.setNotUndoable(n, "y", y);
        }
    }

    /**
     * Creates one facility label per node at the node's stored position. When includeConnections
     * is set, it also creates one connection label per Connection and registers it on both end
     * labels. Labels are added to the inherited lists, which this method does not clear.
     */
    private void createLabels() {
        Map<Node, StructureFacilityLabel> nodeToLabels = new HashMap<>();
        for (Node n: structureState.getStructureNodes()) {
            StructureFacilityLabel label = new StructureFacilityLabel(n.toString(), "", n.getFacilities(), n);
            label.setLocationX(n.getX());
            label.setLocationY(n.getY());
            nodeToLabels.put(n, label);
            facilityLabels.add(label);
        }

        if (includeConnections) {
            for (Connection c : structureState.getStructureConnections()) {
                // Every Connection's endpoints must be among structureNodes, or the label lookups
                // return null. generateDataInternal keeps this true, because it only links nodes
                // it also adds.
                StructureFacilityLabel from = nodeToLabels.get(c.getFrom());
                StructureFacilityLabel to = nodeToLabels.get(c.getTo());
                StructureConnectionLabel label = new StructureConnectionLabel(from, to, true, c.getKeys());
                connectionLabels.add(label);
                from.addConnectionOut(label);
                to.addConnectionIn(label);
            }
        }
    }

    /**
     * Computes the mapping of {@link IFacilityData} objects to their respective {@link NodeKey} representations
     * based on the provided list of {@link SourceDestinationSourcing} items.
     * Each {@link SourceDestinationSourcing} item contains information about source and destination facilities,
     * product, vehicle type, and period wrappers.
     * This method creates connections between facilities and associates them with corresponding {@link NodeKey} objects.
     *
     * @param sdsList The list of {@link SourceDestinationSourcing} items.
     * @return A map where keys are {@link IFacilityData} instances, and values are associated {@link NodeKey} instances.
     */
    protected Map<IFacilityData, NodeKey> computeFacilityToConnectedNodesKeysMap(List<SourceDestinationSourcing> sdsList) {
        Map<IFacilityData, NodeKey> map = new HashMap<>();
        Map<Long, IFacilityData> idIndex = new HashMap<>();

        for (SourceDestinationSourcing sds : sdsList) {
            IFacilityData destinationWrapper = sds.getDestinationWrapper();
            IFacilityData sourceWrapper = sds.getSourceWrapper();
            Product productWrapper = sds.getProductWrapper();

            // Get or create NodeKey for destinationWrapper
            NodeKey destNodeKey = getOrCreateNodeKey(map, idIndex, destinationWrapper);

            // Get or create NodeKey for sourceWrapper
            NodeKey sourceNodeKey = getOrCreateNodeKey(map, idIndex, sourceWrapper);

            if (includeFilterInfo) {
                ConnectionKey connectionKey = buildConnectionKey(sds);
                destNodeKey.addUpConnectionKey(connectionKey);
                sourceNodeKey.addDownConnectionKey(connectionKey);
            } else {
                if (productWrapper != null) {
                    // Add up connection for destinationWrapper and down connection for sourceWrapper
                    destNodeKey.addUpConnectionWithUniqueId(sourceWrapper);
                    sourceNodeKey.addDownConnectionWithUniqueId(destinationWrapper);
                }
            }
        }

        return map;
    }

    /**
     * The id index makes different instances with the same id share one NodeKey. The first
     * instance seen stays the map key.
     */
    private NodeKey getOrCreateNodeKey(Map<IFacilityData, NodeKey> map, Map<Long, IFacilityData> idIndex, IFacilityData facility) {
        IFacilityData existing = idIndex.get(facility.getId());

        if (existing == null) {
            // Create a new NodeKey and add it to the map
            NodeKey nodeKey = new NodeKey();
            map.put(facility, nodeKey);
            idIndex.put(facility.getId(), facility);
            return nodeKey;
        } else {
            // Return the existing NodeKey from the map
            return map.get(existing);
        }
    }

    /**
     * Copies the item's source, destination, product, vehicle type and period into a key, with
     * constant flag values passed to ConnectionKey.
     */
    private ConnectionKey buildConnectionKey(SourceDestinationSourcing sds) {
        return new ConnectionKey(
                sds.getSourceWrapper(),
                sds.getDestinationWrapper(),
                sds.getProductWrapper(),
                sds.getVehicleTypeWrapper(),
                sds.getPeriodWrapper(),
                true,
                true,
                true,
                true,
                true,
                false);
    }
}
