/*
 * Fallback used by ParameterEntities for every field type that no other entity matches, including
 * lists of unlisted item types.
 */
package com.garlania.data.custom_type;

import java.io.Serializable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding any other serializable value (dates, times, enums, connection settings), stored serialized.
 */
@Entity(name = "ParameterSerializableEntity")
@Access(AccessType.FIELD)
public class ParameterSerializableEntity extends ParameterEntity<Serializable> {

	/**
	 * Large-object column: the whole value is stored as one serialized object.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@jakarta.persistence.Lob
	public Serializable getValue() {
		return value;
	}

	@Override
	public void setValue(Serializable value) {
		this.value = value;
	}
}
