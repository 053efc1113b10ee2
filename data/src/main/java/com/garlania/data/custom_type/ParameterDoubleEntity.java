/*
 * Numeric kind of ParameterEntity, chosen by ParameterEntities for double, float and their wrapper
 * types.
 */
package com.garlania.data.custom_type;


import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding a number.
 */
@Entity(name = "ParameterDoubleEntity")
@Access(AccessType.FIELD)
public class ParameterDoubleEntity extends ParameterEntity<Double> {

	/**
	 * The value is stored in the double_value column through property access.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@jakarta.persistence.Column(name = "double_value")
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Double value) {
		this.value = value;
	}
}
