/*
 * User-defined product group entity whose single-product members are kept in a join table and may
 * belong to other groups too.
 */
package com.garlania.data.basic.product;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user-defined group of products.
 */
@Entity(name = "ProductGroup")
@Getter
@Setter
@NoArgsConstructor
public class ProductGroup extends AProduct implements IGroup {

	@ManyToMany
	@JoinTable(name = "ProductGroup_list")
	private List<Product> list = new ArrayList<>();

	public ProductGroup(Scenario scenario) {
		super(scenario);
	}

	@Override
	public List<Product> list() {
		// Returns a copy; members are changed through the getter's list, not through this result.
		return new ArrayList<>(list);
	}
}
