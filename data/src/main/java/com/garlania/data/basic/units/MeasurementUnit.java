/*
 * Persistent unit of measure kept in one table with its subclasses, which the DTYPE column tells
 * apart. Units sort among themselves by type and then name through a shared comparator. Against
 * any other persistable object they fall back to the interface's default order. Equality goes by
 * database id, and the hash is constant, so a unit stays findable in hash sets before and after it
 * is saved.
 */
package com.garlania.data.basic.units;

import java.util.Comparator;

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
 * A unit of measure. Scenario-defined (custom) units belong to a scenario; project units are
 * {@link ProjectUnit}s. Units are ordered by type, then name; against other objects by the
 * common name and id order.
 */
@Entity(name = "MeasurementUnit")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public class MeasurementUnit implements IPersistable {

	/**
	 * Null types and null names sort after all others, so an unnamed custom unit goes last within
	 * its type. Types follow enum declaration order, so Pcs comes before Weight and Weight before
	 * Volume.
	 */
	private static final Comparator<MeasurementUnit> ORDER = Comparator
			.comparing(MeasurementUnit::getUnitType, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(MeasurementUnit::getName, Comparator.nullsLast(Comparator.naturalOrder()));

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private MeasurementUnitType unitType;

	/** Owning scenario of a custom unit; null for project units. */
	@ManyToOne
	private Scenario scenario;

	private InclusionType inclusionType = InclusionType.Include;

	/**
	 * Scenario-owned unit whose type is always Custom; the caller sets the name afterwards.
	 */
	public MeasurementUnit(Scenario scenario) {
		this.scenario = scenario;
		this.unitType = MeasurementUnitType.Custom;
	}

	/**
	 * Leaves the scenario null, which is how project units are built.
	 */
	public MeasurementUnit(String name, MeasurementUnitType unitType) {
		this.name = name;
		this.unitType = unitType;
	}

	@Override
	public int compareTo(IPersistable o) {
		if (o instanceof MeasurementUnit unit) {
			return ORDER.compare(this, unit);
		}
		// A unit compared with a non-unit uses the interface's default order, so mixed collections
		// still sort consistently.
		return IPersistable.super.compareTo(o);
	}

	/**
	 * A stored unit is the same unit wherever it was loaded from (the scenario's settings, a
	 * repository query), so stored units are equal by id; an unsaved one only to itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Two unsaved units, both with a null id, are never equal unless they are the same
		// instance, even if their names match.
		return o instanceof MeasurementUnit unit && id != null && id.equals(unit.getId());
	}

	/** The same for every unit, so that it stays put when the unit gets its id on saving. */
	@Override
	public int hashCode() {
		return MeasurementUnit.class.hashCode();
	}

	@Override
	public String toString() {
		// Returns null for a custom unit that has not yet been given a name.
		return name;
	}
}
