/*
 * Boolean kind of ParameterEntity, chosen for boolean and Boolean parameter fields.
 */
package com.garlania.data.custom_type;


import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding a switch.
 */
@Entity(name = "ParameterBooleanEntity")
@Access(AccessType.FIELD)
public class ParameterBooleanEntity extends ParameterEntity<Boolean> {

	/**
	 * Property access on this override maps the inherited transient value to a bool_value column
	 * in this subclass's table.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@jakarta.persistence.Column(name = "bool_value")
	public Boolean getValue() {
		return value;
	}

	@Override
	public void setValue(Boolean value) {
		this.value = value;
	}
}
