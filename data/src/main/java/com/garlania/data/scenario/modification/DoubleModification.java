/*
 * Carries a Double that is written onto the target field when the modification is applied.
 */
package com.garlania.data.scenario.modification;

import com.garlania.data.IPersistable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Override with a Double value.
 */
@Entity(name = "DoubleModification")
@Setter
@NoArgsConstructor
public class DoubleModification extends Modification<Double> {

	/** Own column: the modifications share one table, and the serialized values hold VALUE. */
	@Column(name = "DOUBLEVALUE")
	private Double value;

	public DoubleModification(IPersistable object, String fieldName, Double value) {
		super(object, fieldName);
		// Stored as given, null included; the class-level Lombok @Setter also provides setValue
		// for changing it later.
		this.value = value;
	}

	@Override
	public Double getValue() {
		return value;
	}
}
