/*
 * Rebuilds a facility group in memory from a name and a member set, so it can be used wherever an
 * IFacilityGroup is expected. Location and icon are always null, and id stays null unless it is
 * set.
 */
package com.garlania.data.experiment.snapshot;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.Scenario;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A facility group rebuilt from a result's snapshot (group name and members); not stored.
 */
@Getter
@Setter
public class FacilityGroupSnapshot implements IFacilityGroup {

	private Long id;

	private String name;

	private Set<IFacilityData> members;

	private Scenario scenario;

	public FacilityGroupSnapshot(String name, Set<IFacilityData> members, Scenario scenario) {
		this.name = name;
		// A null member set becomes an empty one, so the getters never fail. A given set is kept
		// as it is, not copied, so later changes to it show here.
		this.members = members == null ? new LinkedHashSet<>() : members;
		this.scenario = scenario;
	}

	@Override
	public List<IFacilityData> getFacilities() {
		// Returns a fresh copy on each call, so changing it leaves the members untouched.
		return new ArrayList<>(members);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<SiteData> getSites() {
		// Stream.toList gives an unmodifiable list, ordered as the set iterates.
		return members.stream().filter(SiteData.class::isInstance).map(SiteData.class::cast).toList();
	}

	/** A group has no location of its own. */
	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return getDecoratedName();
	}
}
