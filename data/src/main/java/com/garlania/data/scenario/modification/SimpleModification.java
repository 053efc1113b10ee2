/*
 * Holds an override of any serializable type, stored in serialized form in a large-object column.
 */
package com.garlania.data.scenario.modification;

import java.io.Serializable;

import com.garlania.data.IPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Override with any serializable value (stored serialized), also used for null.
 */
@Entity(name = "SimpleModification")
@Setter
@NoArgsConstructor
public class SimpleModification extends Modification<Serializable> {

	@Lob
	private Serializable value;

	public SimpleModification(IPersistable object, String fieldName, Serializable value) {
		super(object, fieldName);
		// No copy is made, unlike the list and map overrides: the given object itself is kept and
		// returned.
		this.value = value;
	}

	@Override
	public Serializable getValue() {
		return value;
	}
}
