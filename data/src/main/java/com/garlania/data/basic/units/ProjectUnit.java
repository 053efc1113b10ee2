/*
 * Project-level unit stored in the MeasurementUnit table. It adds the project id and the system,
 * enabled and default flags.
 */
package com.garlania.data.basic.units;

import jakarta.persistence.Entity;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A unit of a project. System units are created with the project and cannot be removed; only
 * enabled units are offered; one unit per type is the project default.
 */
@Entity(name = "ProjectUnit")
@Getter
@Setter
@NoArgsConstructor
public class ProjectUnit extends MeasurementUnit {

	private Long projectId;

	private boolean system;

	private boolean enabled;

	private boolean defaultUnit;

	/**
	 * The scenario stays null, as for every unit built with the name-and-type constructor.
	 */
	public ProjectUnit(String name, MeasurementUnitType unitType, boolean system, boolean enabled, boolean defaultUnit,
			Long projectId) {
		super(name, unitType);
		this.system = system;
		this.enabled = enabled;
		this.defaultUnit = defaultUnit;
		this.projectId = projectId;
	}
}
