/*
 * Holds the fields shared by every facility and group: a generated id, a name, the owning
 * scenario, an inclusion flag and an icon. isExcluded reads the inclusion flag, and toString
 * returns the bare name.
 */
package com.garlania.data.basic.facility;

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
 * Base of facilities and facility groups; all of them share one table, told apart by the
 * discriminator column.
 */
@Entity(name = "AFacilityData")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public abstract class AFacilityData implements IFacilityData {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private Scenario scenario;

	/**
	 * New facilities are included by default; only the value Exclude makes isExcluded true.
	 */
	private InclusionType inclusionType = InclusionType.Include;

	@ManyToOne
	private Icon icon;

	protected AFacilityData(Scenario scenario) {
		this.scenario = scenario;
	}

	public boolean isExcluded() {
		return inclusionType == InclusionType.Exclude;
	}

	@Override
	public String toString() {
		// Returns the name as it is, which is null for a facility that has not been named yet.
		return name;
	}
}
