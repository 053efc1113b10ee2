/*
 * Defines the common face of scenario objects: each belongs to a scenario, has a name and an id,
 * and is compared with the others for sorting. By default an object is included in experiments and
 * may be removed. isExcluded is derived from getInclusionType, so overriding that one method also
 * changes isExcluded.
 */
package com.garlania.data;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ITableDataSource;

import java.util.Comparator;

/**
 * An object of a scenario, stored in the table of its class.
 */
public interface IPersistable extends IModelObject, ITableDataSource, Comparable<IPersistable> {

	Scenario getScenario();

	String getName();

	/**
	 * @return how the object takes part in experiments; objects without a choice are included
	 */
	default InclusionType getInclusionType() {
		return InclusionType.Include;
	}

	/**
	 * @return whether the object is left out of experiments
	 */
	default boolean isExcluded() {
		return getInclusionType() == InclusionType.Exclude;
	}

	/**
	 * @return whether the user may delete the object
	 */
	default boolean isRemovable() {
		return true;
	}

	/**
	 * Orders by name (nulls first), then by id.
	 */
	@Override
	default int compareTo(IPersistable other) {
		// Example: an object with a null name sorts before one named "A"; two objects both named
		// "A" fall back to their ids, so id 3 comes before id 7.
		return Comparator.comparing(IPersistable::getName, Comparator.nullsFirst(String::compareTo))
				.thenComparing(IPersistable::getId, Comparator.nullsFirst(Long::compareTo))
				.compare(this, other);
	}
}
