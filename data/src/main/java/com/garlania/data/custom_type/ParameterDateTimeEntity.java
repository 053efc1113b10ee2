/*
 * Date-time kind of ParameterEntity, chosen only for fields declared as LocalDateTime.
 */
package com.garlania.data.custom_type;

import java.time.LocalDateTime;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding a date and time.
 */
@Entity(name = "ParameterDateTimeEntity")
@Access(AccessType.FIELD)
public class ParameterDateTimeEntity extends ParameterEntity<LocalDateTime> {

	/**
	 * Mapped by property access, so the value is read and written through this getter and setter
	 * in the datetime_value column.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@jakarta.persistence.Column(name = "datetime_value")
	public LocalDateTime getValue() {
		return value;
	}

	@Override
	public void setValue(LocalDateTime value) {
		this.value = value;
	}
}
