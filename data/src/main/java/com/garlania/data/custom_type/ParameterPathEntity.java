/*
 * Chosen by ParameterEntities for parameter fields of type PathData or a subtype.
 */
package com.garlania.data.custom_type;

import com.garlania.data.simulation.path.PathData;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter linking a path.
 */
@Entity(name = "ParameterPathEntity")
@Access(AccessType.FIELD)
public class ParameterPathEntity extends ParameterEntity<PathData> {

	/**
	 * A many-to-one link, so the stored value is a reference to a path entity that other
	 * parameters may share.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@ManyToOne
	public PathData getValue() {
		return value;
	}

	@Override
	public void setValue(PathData value) {
		this.value = value;
	}
}
