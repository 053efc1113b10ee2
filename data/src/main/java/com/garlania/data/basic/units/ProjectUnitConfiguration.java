/*
 * Persistent record naming, for one project and one unit type, which project unit is the default.
 */
package com.garlania.data.basic.units;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Default unit of one unit type in a project.
 */
@Entity(name = "ProjectUnitConfiguration")
@Getter
@Setter
@NoArgsConstructor
public class ProjectUnitConfiguration {

	@Id
	@GeneratedValue
	private Integer id;

	/**
	 * The project is held as a plain id rather than a relation, as in ProjectUnit and the global
	 * rules.
	 */
	private Long projectId;

	private MeasurementUnitType unitType;

	@ManyToOne
	private ProjectUnit defaultUnit;
}
