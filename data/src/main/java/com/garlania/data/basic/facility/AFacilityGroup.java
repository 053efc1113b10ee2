/*
 * Fixes the answers shared by all facility groups: no location, isGroup returns true, and the
 * facility type is GROUP.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * Base of facility groups; a group has no location of its own.
 */
@Entity(name = "AFacilityGroup")
@NoArgsConstructor
public abstract class AFacilityGroup extends AFacilityData implements IFacilityGroup {

	protected AFacilityGroup(Scenario scenario) {
		super(scenario);
	}

	@Override
	public Location getLocation() {
		// Always null, because each member keeps its own location.
		return null;
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public FacilityType getFacilityType() {
		return FacilityType.GROUP;
	}
}
