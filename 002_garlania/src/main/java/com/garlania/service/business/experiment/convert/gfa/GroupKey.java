package com.garlania.service.business.experiment.convert.gfa;

import com.garlania.data.basic.facility.IFacilityData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Key for a set of facilities. Two keys are equal when they hold the same facilities, whatever
 * order they were added in.
 */
public class GroupKey {
	private final Set<IFacilityData> facilities;
	
	public GroupKey() {
		super();
		// The set compares members by equals, and its hash code does not depend on insertion order.
		facilities = new HashSet<>();
	}
	
	public GroupKey(Collection<? extends IFacilityData> facilities) {
		this();
		this.facilities.addAll(facilities);
	}
	
	public Set<? extends IFacilityData> getFacilities() {
		return facilities;
	}

	public void addFacility(IFacilityData facility) {
		facilities.add(facility);
	}

	@Override
	public int hashCode() {
		final int prime = 53;
		int result = 1;
		// With prime 53 and seed 1 the result is 53 + the hash code of the facility set.
		result = prime * result + ((facilities == null) ? 0 : facilities.hashCode());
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
		GroupKey other = (GroupKey) obj;
		if (facilities == null) {
			return other.facilities == null;
		} else
			return facilitiesEqual(other.facilities);
	}
	
	/**
	 * Equal sizes together with containment in one direction mean both sets hold the same members.
	 */
	private boolean facilitiesEqual(Set<IFacilityData> otherFacilities) {
		return facilities.size() == otherFacilities.size() && facilities.containsAll(otherFacilities);
	}

	@Override
	public String toString() {
		return "GroupKey [facilities=" + facilities + "]";
	}
	
}
