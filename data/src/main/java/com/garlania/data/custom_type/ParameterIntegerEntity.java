/*
 * Integer kind of ParameterEntity, chosen for int, long and their wrapper types.
 */
package com.garlania.data.custom_type;


import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding an integer.
 */
@Entity(name = "ParameterIntegerEntity")
@Access(AccessType.FIELD)
public class ParameterIntegerEntity extends ParameterEntity<Integer> {

	/**
	 * The value is kept in the int_value column, read and written through this property.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@jakarta.persistence.Column(name = "int_value")
	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(Integer value) {
		this.value = value;
	}
}
