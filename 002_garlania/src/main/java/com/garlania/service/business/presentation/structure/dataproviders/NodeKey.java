package com.garlania.service.business.presentation.structure.dataproviders;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.scenario.structure.ConnectionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Holds the facilities linked above and below a node, with the connection keys behind each link.
 * Equality and hash use only the two facility sets, so mutating a NodeKey held in a hash-based
 * collection changes its hash.
 */
public class NodeKey {

    @Getter
    private final Set<IFacilityData> upConnections = new HashSet<>();
    @Getter
    private final Set<IFacilityData> downConnections = new HashSet<>();
    private final Map<IFacilityData, Set<ConnectionKey>> upConnectionKeys = new HashMap<>();
    private final Map<IFacilityData, Set<ConnectionKey>> downConnectionKeys = new HashMap<>();

    public void addUpConnection(IFacilityData facility) {
        this.upConnections.add(facility);
    }

    /**
     * Deduplicates by id rather than by equals, with a linear scan of the set.
     */
    public void addUpConnectionWithUniqueId(IFacilityData facility) {
        if (this.upConnections.stream().noneMatch(o -> o.getId().equals(facility.getId()))) {
            this.upConnections.add(facility);
        }
    }

    public void removeUpConnection(IFacilityData facility) {
        this.upConnections.remove(facility);
    }

    public void addUpConnectionKey(ConnectionKey connectionKey) {
        this.upConnections.add(connectionKey.getSource());
        this.upConnectionKeys.computeIfAbsent(connectionKey.getSource(), o -> new HashSet<>()).add(connectionKey);
    }

    /**
     * Drops the source from upConnections even when other keys for that source remain in the map.
     */
    public void removeUpConnectionKey(ConnectionKey connectionKey) {
        this.upConnections.remove(connectionKey.getSource());
        if (this.upConnectionKeys.containsKey(connectionKey.getSource())) {
            this.upConnectionKeys.get(connectionKey.getSource()).remove(connectionKey);
        }
    }

    /**
     * The sets are purged by id, but the key maps only by equals on the facility, so entries keyed
     * by an equal-id but unequal object stay.
     */
    public void removeFacilityFromConnections(IFacilityData facility) {
        this.upConnections.removeIf(facilityData -> facilityData.getId().equals(facility.getId()));
        this.upConnectionKeys.remove(facility);
        this.downConnections.removeIf(facilityData -> facilityData.getId().equals(facility.getId()));
        this.downConnectionKeys.remove(facility);
    }

    /**
     * Filter connections by vehicle type names.
     * Removes connection keys that do not match the given vehicle type names.
     * If a resource has no more connections, remove it from upConnections or downConnections.
     *
     * @param names List of vehicle type names to filter by
     */
    public void filterConnectionsByVehicleTypeNames(List<String> names) {
        // A null or empty list keeps every connection rather than removing all of them.
        if (names == null || names.isEmpty()) {
            return;
        }
        filterConnectionKeysByVehicleTypeNames(names, upConnectionKeys);
        filterConnectionKeysByVehicleTypeNames(names, downConnectionKeys);
    }

    /**
     * Filter connections by product names.
     * Removes connection keys that do not match the given product names.
     * If a resource has no more connections, remove it from upConnections or downConnections.
     *
     * @param names List of product names to filter by
     */
    public void filterConnectionsByProductNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return;
        }
        filterConnectionKeysByProductNames(names, upConnectionKeys);
        filterConnectionKeysByProductNames(names, downConnectionKeys);
    }

    /**
     * Filter connections by period names.
     * Removes connection keys that do not match the given period names.
     * If a resource has no more connections, remove it from upConnections or downConnections.
     *
     * @param names List of period names to filter by
     */
    public void filterConnectionsByPeriodNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return;
        }
        filterConnectionKeysByPeriodNames(names, upConnectionKeys);
        filterConnectionKeysByPeriodNames(names, downConnectionKeys);
    }

    /**
     * Helper method to filter connection keys by vehicle type names.
     * If all connection keys of a resource are removed, remove the resource itself from the corresponding connection set.
     */
    private void filterConnectionKeysByVehicleTypeNames(List<String> names, Map<IFacilityData, Set<ConnectionKey>> connectionKeys) {
        // Each value is replaced with a new set holding only matching keys; a set left empty stays
        // in the map as an empty entry.
        connectionKeys.replaceAll((key, value) -> {
            // Counts down once per rejected key. Example: three keys, none matching, gives 3, 2,
            // 1, 0, and the facilities are dropped on the third rejection; if any key matches, the
            // count never reaches 0. The stream is sequential, so the atomic only serves as a
            // mutable holder inside the lambda.
            var counter = new AtomicInteger(value.size());
            return value.stream()
                    .filter(connectionKey -> {
                        if (names.contains(connectionKey.getVehicleType().getName())) {
                            return true;
                        } else {
                            if (counter.decrementAndGet() == 0) {
                                // Both sets are touched whichever map is being filtered: the key's
                                // source leaves upConnections and its destination leaves
                                // downConnections.
                                upConnections.remove(connectionKey.getSource());
                                downConnections.remove(connectionKey.getDestination());
                            }
                            return false;
                        }
                    })
                    .collect(Collectors.toSet());
        });
    }

    /**
     * Helper method to filter connection keys by product names.
     * If all connection keys of a resource are removed, remove the resource itself from the corresponding connection set.
     */
    private void filterConnectionKeysByProductNames(List<String> names, Map<IFacilityData, Set<ConnectionKey>> connectionKeys) {
        connectionKeys.replaceAll((key, value) -> {
            // Same countdown as the vehicle type filter: facilities are dropped only when every
            // key in the set is rejected.
            var counter = new AtomicInteger(value.size());
            return value.stream()
                    .filter(connectionKey -> {
                        if (names.contains(connectionKey.getProduct().getName())) {
                            return true;
                        } else {
                            if (counter.decrementAndGet() == 0) {
                                upConnections.remove(connectionKey.getSource());
                                downConnections.remove(connectionKey.getDestination());
                            }
                            return false;
                        }
                    })
                    .collect(Collectors.toSet());
        });
    }

    /**
     * Helper method to filter connection keys by period names.
     * If all connection keys of a resource are removed, remove the resource itself from the corresponding connection set.
     */
    private void filterConnectionKeysByPeriodNames(List<String> names, Map<IFacilityData, Set<ConnectionKey>> connectionKeys) {
        connectionKeys.replaceAll((key, value) -> {
            // Same countdown as the vehicle type filter: facilities are dropped only when every
            // key in the set is rejected.
            var counter = new AtomicInteger(value.size());
            return value.stream()
                    .filter(connectionKey -> {
                        if (names.contains(connectionKey.getPeriod().getName())) {
                            return true;
                        } else {
                            if (counter.decrementAndGet() == 0) {
                                upConnections.remove(connectionKey.getSource());
                                downConnections.remove(connectionKey.getDestination());
                            }
                            return false;
                        }
                    })
                    .collect(Collectors.toSet());
        });
    }

    public void addDownConnection(IFacilityData facility) {
        this.downConnections.add(facility);
    }

    /**
     * Deduplicates by id rather than by equals, with a linear scan of the set.
     */
    public void addDownConnectionWithUniqueId(IFacilityData facility) {
        if (this.downConnections.stream().noneMatch(o -> o.getId().equals(facility.getId()))) {
            this.downConnections.add(facility);
        }
    }

    public void removeDownConnection(IFacilityData facility) {
        this.downConnections.remove(facility);
    }

    public void addDownConnectionKey(ConnectionKey connectionKey) {
        this.downConnections.add(connectionKey.getDestination());
        this.downConnectionKeys.computeIfAbsent(connectionKey.getDestination(), o -> new HashSet<>()).add(connectionKey);
    }

    /**
     * Drops the destination from downConnections even when other keys for that destination remain
     * in the map.
     */
    public void removeDownConnectionKey(ConnectionKey connectionKey) {
        this.downConnections.remove(connectionKey.getDestination());
        if (this.downConnectionKeys.containsKey(connectionKey.getDestination())) {
            this.downConnectionKeys.get(connectionKey.getDestination()).remove(connectionKey);
        }
    }

    /**
     * Facilities match by id, not by equals; empty sources give an empty list. The result is
     * unmodifiable.
     */
    public List<ConnectionKey> getUpConnectionKeys(Collection<IFacilityData> sources) {
        return upConnectionKeys.entrySet().stream()
                .filter(entry -> sources.stream().anyMatch(d -> d.getId().equals(entry.getKey().getId())))
                .flatMap(entry -> entry.getValue().stream())
                .toList();
    }

    /**
     * Facilities match by id, not by equals; empty destinations give an empty list. The result is
     * unmodifiable.
     */
    public List<ConnectionKey> getDownConnectionKeys(Collection<IFacilityData> destinations) {
        return downConnectionKeys.entrySet().stream()
                .filter(entry -> destinations.stream().anyMatch(d -> d.getId().equals(entry.getKey().getId())))
                .flatMap(entry -> entry.getValue().stream())
                .toList();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Result is 31 * (31 + down hash) + up hash, matching the fields compared in equals.
        result = prime * result + downConnections.hashCode();
        result = prime * result + upConnections.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NodeKey other = (NodeKey) obj;
        if (!downConnections.equals(other.downConnections))
            return false;
        return upConnections.equals(other.upConnections);
    }

    @Override
    public String toString() {
        return String.format("NodeKey [upConnections=%s, downConnections=%s]", upConnections, downConnections);
    }

}
