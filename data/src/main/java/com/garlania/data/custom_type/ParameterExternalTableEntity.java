/*
 * Entity for parameter fields typed as ExternalTableData or a subtype.
 */
package com.garlania.data.custom_type;

import com.garlania.data.external_table.ExternalTableData;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter linking an external table.
 */
@Entity(name = "ParameterExternalTableEntity")
@Access(AccessType.FIELD)
public class ParameterExternalTableEntity extends ParameterEntity<ExternalTableData> {

	/**
	 * Many-to-one: the value is a reference to an existing table entity, so many parameters may
	 * point at the same one.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@ManyToOne
	public ExternalTableData getValue() {
		return value;
	}

	@Override
	public void setValue(ExternalTableData value) {
		this.value = value;
	}
}
