/*
 * Carries a String that is written onto the target field when the modification is applied.
 */
package com.garlania.data.scenario.modification;

import com.garlania.data.IPersistable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Override with a String value.
 */
@Entity(name = "StringModification")
@Setter
@NoArgsConstructor
public class StringModification extends Modification<String> {

	/** Own column: the modifications share one table, and the serialized values hold VALUE. */
	@Column(name = "STRINGVALUE")
	private String value;

	public StringModification(IPersistable object, String fieldName, String value) {
		super(object, fieldName);
		// Kept as given, null included; the Lombok @Setter adds setValue for later changes.
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
