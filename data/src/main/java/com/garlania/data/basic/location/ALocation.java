/*
 * Root of a single-table location hierarchy: single points, user lists, a facility group's
 * locations and all locations share one table, told apart by DTYPE. Every subtype answers list()
 * with the points it stands for, and contains tests membership against that list.
 */
package com.garlania.data.basic.location;

import java.util.List;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A location or a set of locations (e.g. as end of a path).
 */
@Entity(name = "ALocation")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public abstract class ALocation implements IPersistable {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private Scenario scenario;

	private InclusionType inclusionType = InclusionType.Include;

	protected ALocation(Scenario scenario) {
		this.scenario = scenario;
	}

	/** The single locations this stands for. */
	public abstract List<Location> list();

	/** Whether the location is one of those this stands for. */
	public boolean contains(Location location) {
		// Calls list() each time, so for groups the membership is worked out again on every call.
		return list().contains(location);
	}

	@Override
	public String toString() {
		// Is null for a location whose name was never set.
		return name;
	}
}
