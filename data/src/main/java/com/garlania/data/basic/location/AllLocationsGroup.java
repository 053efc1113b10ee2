package com.garlania.data.basic.location;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.DynamicName;
import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * All locations of the scenario.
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
		return s == null || s.getLocations() == null ? List.of() : new ArrayList<>(s.getLocations());
	}
}
