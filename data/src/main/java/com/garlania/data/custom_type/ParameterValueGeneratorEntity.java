/*
 * Chosen for any field whose type is DistributionValueGenerator or a subtype; ParameterEntities
 * tests this before lists and model types.
 */
package com.garlania.data.custom_type;

import com.garlania.data.distribution.DistributionValueGenerator;
import jakarta.persistence.Column;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding a (possibly stochastic) value generator.
 */
@Entity(name = "ParameterValueGeneratorEntity")
@Access(AccessType.FIELD)
public class ParameterValueGeneratorEntity extends ParameterEntity<DistributionValueGenerator> {

	/**
	 * Mapped as a single column named VALUE through property access.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@Column(name = "VALUE")
	public DistributionValueGenerator getValue() {
		return value;
	}

	@Override
	public void setValue(DistributionValueGenerator value) {
		this.value = value;
	}
}
