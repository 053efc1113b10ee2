/*
 * Overrides an object's custom type by storing the new CustomType entity itself; the modified
 * object is taken from that custom type's owner.
 */
package com.garlania.data.scenario.modification;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type.CustomType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Override of an object's custom type; the object is the custom type's owner.
 */
@Entity(name = "TypeModification")
@Setter
@NoArgsConstructor
public class TypeModification extends Modification<CustomType<?>> {

	/**
	 * Cascade ALL makes persisting or removing the modification do the same to this custom type.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	private CustomType<?> value;

	public TypeModification(CustomType<?> value) {
		// The field name matches the customType field of ASimulationCustomizedPersistable. An
		// owner that is not IPersistable leaves no target object, so apply then does nothing.
		super(value.getOwner() instanceof IPersistable p ? p : null, "customType");
		this.value = value;
	}

	@Override
	public CustomType<?> getValue() {
		return value;
	}
}
