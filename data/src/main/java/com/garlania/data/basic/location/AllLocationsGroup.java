/*
 * Location group standing for every location of its scenario and of the scenario's ancestors,
 * named by an i18n key.
 */
package com.garlania.data.basic.location;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.DynamicName;
import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * All locations of the scenario, its ancestors' included (a child scenario sees its parent's).
 */
@DynamicName(code = "i18n-All-locations")
@Entity(name = "AllLocationsGroup")
@NoArgsConstructor
public class AllLocationsGroup extends ALocation implements IGroup {

	public AllLocationsGroup(Scenario scenario) {
		super(scenario);
		setName("i18n-All-locations");
	}

	@Override
	public List<Location> list() {
		Scenario s = getScenario();
		// Without a scenario the group is empty; otherwise the result is copied so callers can
		// change it.
		return s == null ? List.of() : new ArrayList<>(s.inclParent(Scenario::getLocations));
	}
}
