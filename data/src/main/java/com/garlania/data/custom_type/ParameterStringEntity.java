/*
 * Text kind of ParameterEntity, chosen only for fields declared exactly as String.
 */
package com.garlania.data.custom_type;


import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding text.
 */
@Entity(name = "ParameterStringEntity")
@Access(AccessType.FIELD)
public class ParameterStringEntity extends ParameterEntity<String> {

	/**
	 * The column is sized for up to 4000 characters; longer text exceeds the mapped length.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@jakarta.persistence.Column(name = "string_value", length = 4000)
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}
}
