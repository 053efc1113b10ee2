/*
 * Root of a single-table product hierarchy covering single products, user groups and the
 * all-products group, told apart by DTYPE. Each subtype answers list() with the single products it
 * stands for. This lets suppliers and vehicle types test a product against an entry that may be a
 * group.
 */
package com.garlania.data.basic.product;

import java.util.List;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A product or a group of products.
 */
@Entity(name = "AProduct")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public abstract class AProduct implements IPersistable {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private Scenario scenario;

	private InclusionType inclusionType = InclusionType.Include;

	protected AProduct(Scenario scenario) {
		this.scenario = scenario;
	}

	/** The single products this stands for. */
	public abstract List<Product> list();

	public boolean contains(Product product) {
		// Calls list() again on each call.
		return list().contains(product);
	}

	@Override
	public String toString() {
		return name;
	}
}
