/*
 * Location entity tied one-to-one to a facility group, with the group side owning the link. Both
 * its name and its points follow the group: the name is the group's name, and the points are the
 * locations of the group's flat facilities.
 */
package com.garlania.data.basic.location;

import java.util.List;
import java.util.Objects;

import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The locations of a facility group's facilities, standing for the group (e.g. as path end).
 */
@Entity(name = "GroupLocation")
@Getter
@Setter
@NoArgsConstructor
public class GroupLocation extends ALocation {

	@OneToOne(mappedBy = "groupLocation")
	private FacilityGroup facilityGroup;

	/** A location of no group yet, as a scenario copy makes it before setting its group. */
	public GroupLocation(Scenario scenario) {
		super(scenario);
	}

	public GroupLocation(Scenario scenario, FacilityGroup facilityGroup) {
		super(scenario);
		this.facilityGroup = facilityGroup;
	}

	@Override
	public String getName() {
		return facilityGroup != null ? facilityGroup.getName() : super.getName();
	}

	@Override
	public List<Location> list() {
		if (facilityGroup == null) {
			return List.of();
		}
		// Facilities without a location are dropped, and a location shared by several facilities
		// appears once; the result is unmodifiable.
		return facilityGroup.getFlatFacilities().stream().map(f -> f.getLocation()).filter(Objects::nonNull)
				.distinct().toList();
	}
}
