/*
 * Chosen for fields assignable to AProduct; the value references an existing product entity.
 */
package com.garlania.data.custom_type;

import com.garlania.data.basic.product.AProduct;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter linking a product or product group.
 */
@Entity(name = "ParameterProductEntity")
@Access(AccessType.FIELD)
public class ParameterProductEntity extends ParameterEntity<AProduct> {

	/**
	 * Many-to-one link through property access with no cascade, so deleting this parameter leaves
	 * the product untouched.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@ManyToOne
	public AProduct getValue() {
		return value;
	}

	@Override
	public void setValue(AProduct value) {
		this.value = value;
	}
}
