/*
 * Chosen for fields assignable to MeasurementUnit; the value references a unit entity.
 */
package com.garlania.data.custom_type;

import com.garlania.data.basic.units.MeasurementUnit;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter linking a measurement unit.
 */
@Entity(name = "ParameterUnitEntity")
@Access(AccessType.FIELD)
public class ParameterUnitEntity extends ParameterEntity<MeasurementUnit> {

	/**
	 * Many-to-one without cascade: the unit must already be persisted, or saving this parameter
	 * fails.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@ManyToOne
	public MeasurementUnit getValue() {
		return value;
	}

	@Override
	public void setValue(MeasurementUnit value) {
		this.value = value;
	}
}
