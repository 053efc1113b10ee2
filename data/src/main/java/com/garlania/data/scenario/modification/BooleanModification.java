/*
 * Carries a Boolean that is written onto the target field when the modification is applied.
 */
package com.garlania.data.scenario.modification;

import com.garlania.data.IPersistable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Override with a Boolean value.
 */
@Entity(name = "BooleanModification")
@Setter
@NoArgsConstructor
public class BooleanModification extends Modification<Boolean> {

	/** Own column: the modifications share one table, and the serialized values hold VALUE. */
	@Column(name = "BOOLEANVALUE")
	private Boolean value;

	public BooleanModification(IPersistable object, String fieldName, Boolean value) {
		super(object, fieldName);
		// Stored as given, null included; the class-level Lombok @Setter also provides setValue
		// for changing it later.
		this.value = value;
	}

	@Override
	public Boolean getValue() {
		return value;
	}
}
