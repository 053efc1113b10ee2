/*
 * Adds flattening to a facility group. Implementations supply only the direct members, and the
 * default methods walk nested groups depth-first to reach the plain facilities, then filter them
 * by type or by source or destination role. Each call walks the groups again, so results follow
 * later membership changes.
 */
package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.garlania.data.basic.IGroup;

/**
 * A group of facilities, possibly containing other groups.
 */
public interface IFacilityGroup extends IFacilityData, ISourceData, IDestinationData, IGroup {

	/** Direct members (facilities and groups). */
	List<IFacilityData> getFacilities();

	/** All facilities of the group and its sub-groups, without groups and duplicates. */
	default List<IFacilityData> getFlatFacilities() {
		// The LinkedHashSet drops a facility reached through two subgroups but keeps the order in
		// which facilities are first met.
		Set<IFacilityData> result = new LinkedHashSet<>();
		collect(this, result, new java.util.HashSet<>());
		return new ArrayList<>(result);
	}

	private static void collect(IFacilityGroup group, Set<IFacilityData> result, Set<IFacilityGroup> visited) {
		// The visited set stops a group that contains itself, directly or through other groups,
		// from recursing forever; a group met twice is walked only once.
		if (!visited.add(group)) {
			return;
		}
		for (IFacilityData f : group.getFacilities()) {
			if (f instanceof IFacilityGroup g) {
				collect(g, result, visited);
			} else if (f != null) {
				result.add(f);
			}
		}
	}

	/** Flat facilities of the given types. */
	default List<IFacilityData> getFacilities(FacilityType... types) {
		List<FacilityType> t = Arrays.asList(types);
		// Matches each facility's type against the given types; with no types the result is empty.
		return getFlatFacilities().stream().filter(f -> t.contains(f.getFacilityType())).toList();
	}

	default List<ISourceData> getFlatSources() {
		return getFlatFacilities().stream().filter(f -> !(f instanceof IFacilityGroup) && f instanceof ISourceData)
				.map(ISourceData.class::cast).toList();
	}

	default List<IDestinationData> getFlatDestinations() {
		return getFlatFacilities().stream()
				.filter(f -> !(f instanceof IFacilityGroup) && f instanceof IDestinationData)
				.map(IDestinationData.class::cast).toList();
	}

	/** Sites (DCs and factories) of the group. */
	@SuppressWarnings("rawtypes")
	List<SiteData> getSites();

	/** Flat destinations (customers and sites) in a new list that the caller may extend. */
	default List<IDestinationData> getDestinations() {
		// Copies into an ArrayList because Stream.toList returns an unmodifiable list.
		return new ArrayList<>(getFlatDestinations());
	}

	/** Flat sources (sites and suppliers). */
	default List<ISourceData> getSources() {
		return getFlatSources();
	}

	/** Number of flat facilities. */
	default int getFullSize() {
		return getFlatFacilities().size();
	}

	@Override
	default boolean isGroup() {
		return true;
	}

	@Override
	default FacilityType getFacilityType() {
		return FacilityType.GROUP;
	}
}
