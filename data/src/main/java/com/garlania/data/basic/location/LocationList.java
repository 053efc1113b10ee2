/*
 * User-defined location list entity whose members are kept in a join table and may also belong to
 * other owners.
 */
package com.garlania.data.basic.location;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user-defined list of locations.
 */
@Entity(name = "LocationList")
@Getter
@Setter
@NoArgsConstructor
public class LocationList extends ALocation implements IGroup {

	@ManyToMany
	@JoinTable(name = "LocationList_list")
	private List<Location> list = new ArrayList<>();

	public LocationList(Scenario scenario) {
		super(scenario);
	}

	@Override
	public List<Location> list() {
		// Returns a copy, so changing the result leaves the stored list untouched; members are
		// changed through the getter's list.
		return new ArrayList<>(list);
	}
}
