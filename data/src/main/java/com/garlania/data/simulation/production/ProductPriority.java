/*
 * Persists one product with its priority number in a ProductionLine's list. It has its own
 * generated id and no scenario. ProductionLine owns it and deletes it when it leaves the list.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.product.AProduct;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A product (or product group) with its production priority number (1 = first). */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProductPriority implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private AProduct product;

	private int number;

	/**
	 * Sets both fields; JPA assigns the id on persist.
	 */
	public ProductPriority(AProduct product, int number) {
		this.product = product;
		this.number = number;
	}
}
